/*
 * Loads colon-separated key/value lines from a fixed flash file into a shared static Vector of
 * KeyValuePair, lets callers read and update entries by case-insensitive key, and writes the list
 * back. load must run before getValue, setValue or the no-argument save, since they all use the
 * Vector it fills; a failed load returns null while the Vector keeps whatever was parsed before
 * the failure.
 */
package Modem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class Configuration 
{
	// load and save app.config
    static final String CONFIG_FILENAME = "file:///A:/app.config";
    static private Vector _settings;
    
    public static Vector load() 
    {
    	// create settings list
        _settings = new Vector();
        try
        {
        	// open and read app.config 
        	FileConnection fconn = (FileConnection) Connector.open(CONFIG_FILENAME);
        	DataInputStream fis = fconn.openDataInputStream();
        	int size_of_file = (int)fconn.fileSize();
        	System.out.println("Read " + size_of_file + " bytes of config file");
        	// read file to byte array and convert to string
        	byte[] cfg = new byte[size_of_file];
        	fis.readFully(cfg);
            String str_cfg = new String(cfg);
            // split string into key-value-pairs and add them to the config (Vector) containing all settings
        	int posStart = 0;
            int posEnd = 0;
            // Lines end in CRLF, and the last line may lack one; stepping two past posEnd skips
            // the CRLF, and at the end it pushes posStart past the size so the loop stops.
            while (posStart < size_of_file) {
                posEnd = str_cfg.indexOf("\r\n", posStart);
                if (posEnd == -1) posEnd = size_of_file;
                String line = str_cfg.substring(posStart, posEnd);

                int posColon;
                // Lines without a colon are dropped. The split is at the first colon, so "apn:
                // a:b" gives key "apn" and value " a:b"; getValue trims the leading space.
                if ((posColon = line.indexOf(":")) != -1) {
                    String key = line.substring(0, posColon);
                    // posEnd - posStart is the line length, so the value runs to the end of the
                    // line.
                    String value = line.substring(posColon + 1, posEnd - posStart);
                    KeyValuePair pair = new KeyValuePair(key, value);
                    _settings.addElement(pair);
                }
                posStart = posEnd + 2;
            }            
            fis.close();
        	fconn.close();
        	
        }
		catch (IOException e) 
		{ 
			System.out.println(e.getMessage());
			return null; 
		}
        return _settings;
    }
    
    public static boolean save(Vector config) 
    {
        try 
        {
        	// open and create app.config
        	FileConnection fconn = (FileConnection) Connector.open(CONFIG_FILENAME, Connector.READ_WRITE);
            if (!fconn.exists()) 
            {
                fconn.create();
            }
            // the stream overwrites from the start, so a shorter content must not leave the old tail
            fconn.truncate(0);
            // open app.config
            OutputStream fos = fconn.openOutputStream();
            // write all key-value-pairs of config to app.config
            for (int i = 0; i < config.size(); i++) 
            {
                KeyValuePair entry = (KeyValuePair)config.elementAt(i);
                // Writes the same "key: value" CRLF form that load parses.
                String line = entry.getKey() + ": " + entry.getValue() + "\r\n";
                fos.write(line.getBytes());
            }
            // close app.config
            fos.close();
            fconn.close();
        }
        catch (IOException excp) 
        {
            System.out.println(excp.getMessage());
            return false;
        }
        return true;
    }

    public static boolean save()
    {
        // Writes back the Vector filled by the last load, including any setValue changes.
        return save(_settings);
    }
    
    public static String getValue(String key) 
    {
        for (int i = 0; i < _settings.size(); i++) 
        {
            KeyValuePair pair = (KeyValuePair)_settings.elementAt(i);
            // Matches ignore case, and the first match wins, so a later duplicate key is never
            // read.
            if (key.toLowerCase().equals(pair.getKey().toLowerCase())) 
            {
                return pair.getValue().trim();    
            }
        }
        // A missing key gives an empty string rather than null.
        return "";
    }
    
    /**
     * Only updates a key that load already found and returns false otherwise; the change reaches
     * the file only when save runs.
     */
    public static boolean setValue(String key, String value) 
    {
        for (int i = 0; i < _settings.size(); i++) 
        {
            KeyValuePair pair = (KeyValuePair)_settings.elementAt(i);
            if (key.toLowerCase().equals(pair.getKey().toLowerCase())) 
            {
                pair.setValue(value);
                return true;
            }
        }
        return false;
    }
}
