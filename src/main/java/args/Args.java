package args;

import java.util.HashMap;

/**
 * Command line arguments: "-key value" gives key => value, a "-flag" with no value gives flag => "".
 */
public class Args {

    public static HashMap<String, String> getArgs(String[] args) {
        HashMap<String, String> argv = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                String key = args[i].substring(1);
                String value = "";
                if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                    value = args[++i];
                }
                argv.put(key, value);
            }
        }
        return argv;
    }
}
