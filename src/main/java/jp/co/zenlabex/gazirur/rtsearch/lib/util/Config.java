/*
 * Collects one or more property file locations at construction and loads them all into a single
 * PropertiesConfiguration, from either the file system or the classpath. Typed lookups are then
 * answered from that shared store. A load method must be called before the getters return
 * anything, because the constructors only record paths.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 *
 * Wrapper for reading property files.
 *
 */
public class Config {
    private List<String> paths = null;
    private PropertiesConfiguration properties = new PropertiesConfiguration();
    
    public Config(String path) {
        paths = new ArrayList<String>();
        paths.add(path);
    }
    
    public Config(List<String> paths) {
        // The caller's list is copied, so later changes to it do not alter which files are loaded.
        this.paths = new ArrayList<String>();
        this.paths.addAll(paths);
    }
    
    public void loadProperties() {
        loadProperties("UTF-8");
    }
    
    public void loadProperties(String encoding) {
        // The encoding is set once and applies to every path loaded in this call; files are loaded
        // in list order into the same store.
        properties.setEncoding(encoding);
        for (String path : paths) {
            try {
                properties.load(path);
                
            } catch (ConfigurationException ce) {
                // A file that fails stops the loop and is rethrown unchecked. Files after it are
                // not loaded, while files before it stay loaded.
                throw new RuntimeException(ce);
                
            }
        }
    }
    
    public void loadPropertiesFromClasspath() {
        loadPropertiesFromClasspath("UTF-8");
    }
    
    public void loadPropertiesFromClasspath(String encoding) {
        properties.setEncoding(encoding);
        for (String path : paths) {
            // Resources are looked up through this class's class loader, so paths are relative to
            // the classpath root. Each stream is closed after its load by try-with-resources.
            try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(path)) {
                properties.load(inputStream);
                
            } catch (ConfigurationException | IOException ce) {
                throw new RuntimeException(ce);
                
            }
        }
    }
    
    public String getString(String key) {
        return properties.getString(key);
    }
    
    public String[] getStringArray(String key) {
        return properties.getStringArray(key);
    }
    
    public int getInt(String key) {
        return properties.getInt(key);
    }
    
    public double getDouble(String key) {
        return properties.getDouble(key);
    }
    
    public long getLong(String key) {
        return properties.getLong(key);
    }
    
    public boolean getBoolean(String key) {
        return properties.getBoolean(key);
    }
    
    public List<String> getKeys() {
        // Copies the key iterator into a new list, so the caller can change the list without
        // touching the loaded properties.
        Iterator<String> it = properties.getKeys();
        List<String> keyList = new ArrayList<String>();
        while (it.hasNext()) {
            keyList.add(it.next());
        }
        return keyList;
    }
}
