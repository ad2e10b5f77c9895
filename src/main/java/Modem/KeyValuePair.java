package Modem;

/**
 * Holds one "key: value" line of a configuration file.
 */
public class KeyValuePair 
{
    private String _key;
    private String _value;
    
    public KeyValuePair(String key, String value) 
    {
        _key = key;
        _value = value;
    }
    
    public String getKey() 
    {
        return _key;
    }
    
    public String getValue() 
    {
        return _value;
    }
    
    public void setValue(String value) 
    {
        _value = value;
    }
}
