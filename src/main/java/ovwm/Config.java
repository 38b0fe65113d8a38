/*
 * A properties file with a schema version. The constructor creates the file if it is absent and
 * loads it. When the stored version is below the subclass's getVersion, it calls update and then
 * records the new version. Each set writes the whole file back at once.
 */
package ovwm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

public abstract class Config {

    private final Properties properties = new Properties();
    private final File file;
    public Config(File file) throws IOException
    {
        this.file = file;
        if(!file.isFile())
            file.createNewFile();
        
        FileInputStream fIS = new FileInputStream(file);
        properties.load(fIS);
        fIS.close();
        
        // A missing or non-numeric version counts as 0, so a new file runs update(0).
        int version = getInt("version",0);
        if(version < getVersion())
        {
            // update runs before the version is stored, so if update throws, the old version stays
            // and the upgrade runs again on the next start.
            update(version);
            set("version", getVersion()+"");
        }
    }
    
    public Config(Path path) throws IOException
    {
        this(path.toFile());
    }
    
    public Config(String path) throws IOException
    {
        this(new File(path));
    }
    
    public abstract int getVersion();
    
    public String get(String key, String defaultValue)
    {
        return properties.getProperty(key,defaultValue);
    }
    
    public String get(String key)
    {
        return properties.getProperty(key);
    }
    
    public int getInt(String key)
    {
        // Throws NumberFormatException when the key is absent or not an integer, unlike the
        // overload with a default.
        return Integer.parseInt(get(key));
    }
    
    public int getInt(String key, int defaultValue)
    {
        String value = get(key);
        
        if(value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex)
        {
            return defaultValue;
        }
    }
    
    private void save()
            throws FileNotFoundException, IOException
    {
        FileOutputStream output = new FileOutputStream(file);
        properties.store(output,null);
        output.close();
    }
    
    public void set(String key, String value)
            throws IOException
    {
        properties.setProperty(key, value);
        
        save();
    }
    
    public abstract void update(int version) throws IOException;
}
