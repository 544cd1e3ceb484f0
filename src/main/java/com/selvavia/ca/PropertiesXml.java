package com.selvavia.ca;

import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Handles reading and using of required values from the properties.xml file.
 */
public class PropertiesXml {
   
    // <-------- class fields ---------->
  
    private XmlFile propertiesXmlFile;
    
    
    // <-------- constructors ---------->
  
    /**
     * Default constructor, loads properties.xml file
     * 
     * @throws FileNotFoundException  if load operation fails on properties.xml file
     * @throws XmlFileException       if load operation fails on XPath operations
     */
    public PropertiesXml() throws FileNotFoundException, XmlFileException {
        // Requires CLARITY_HOME or NIKU_HOME to be set; the file is then read from
        // <home>/config/properties.xml.
        loadPropertiesXmlFile();
    }
    
    /**
     * Constructor takes a loaded XmlFile instance of properties.xml
     * 
     * @param  xmlFile  the already loaded properties.xml loaded into an XmlFile instance
     */
    public PropertiesXml(XmlFile xmlFile) {
        // The given XmlFile is stored as is; it is neither reloaded nor checked.
        setPropertiesXmlFile(xmlFile);
    }

    
    // <-------- class methods ---------->

    /**
     * Gets the server's file store path for clarity binary files
     * 
     * @return String  the path to clarity binary files on the server
     */
    public String getFileStorePath() throws XmlFileException {
        String filePath = getValue("/properties/searchServer/@filestoreDir");
        
        // Accepts either separator as a trailing one, so a value ending in "/" or "\" gets no
        // extra separator. For example, "/opt/store" becomes "/opt/store/clarity/Files" on Unix.
        if (!filePath.endsWith("/") && !filePath.endsWith("\\")) {
            filePath += System.getProperty("file.separator");
        }
        
        return filePath + 
                "clarity" + System.getProperty("file.separator") + 
                "Files";
    }

    
    /**
     * Returns whether binary files are stored in the Clarity database.
     * 
     * @return boolean
     * @throws XmlFileException
     * @throws ClassCastException  if the configured value is neither "true" nor "false"
     */
    public boolean getFilesStoredInDB() throws XmlFileException, ClassCastException {
        String isFilesStoredInDB = getPropertiesXmlFile().getValue("/properties/searchServer/@storeFilesInDatabase");
        // Only "true" or "false" in any letter case passes, and Boolean.valueOf also ignores case.
        // Any other text, including an empty value, throws.
        if (isFilesStoredInDB.equalsIgnoreCase("true") || isFilesStoredInDB.equalsIgnoreCase("false")) {
            return Boolean.valueOf(isFilesStoredInDB);
        }
        
        throw new ClassCastException("Illegal value obtained for documents stored in database: " +
                isFilesStoredInDB);
    }
    
    private String getValue(String xPath) throws XmlFileException {
        return getPropertiesXmlFile().getValue(xPath);
    }

    private void loadPropertiesXmlFile() throws XmlFileException, FileNotFoundException {
        // The environment is read again on each call to getClarityHome.
        if (getClarityHome() == null) {
            throw new FileNotFoundException("Unable to locate properties.xml file: neither CLARITY_HOME nor NIKU_HOME is set");
        }
       
        File propertiesXml = new File(getClarityHome() + 
                System.getProperty("file.separator") +
                "config" +
                System.getProperty("file.separator") +
                "properties.xml");

        if (!propertiesXml.exists()) {
            throw new FileNotFoundException("Unable to locate properties.xml file at " +
                    propertiesXml.getAbsolutePath());
        }
       
        setPropertiesXmlFile( new XmlFile(propertiesXml));
    }
    
    public String getClarityHome() {
        // CLARITY_HOME wins whenever it is set, even if NIKU_HOME is also set.
        String clarityHomeEnvVar = System.getenv("CLARITY_HOME");
        if (clarityHomeEnvVar != null) {
            return clarityHomeEnvVar;
        }
        
        // Fall back to NIKU_HOME when CLARITY_HOME is not set.
        String nikuHomeEnvVar = System.getenv("NIKU_HOME");
        if (nikuHomeEnvVar != null) {
            return nikuHomeEnvVar;
        }
        
        // Null only when neither variable is set; loadPropertiesXmlFile turns this into a
        // FileNotFoundException.
        return null;
    }
    
    
    // <-------- class accessor methods ---------->
 
    public XmlFile getPropertiesXmlFile() {
        return propertiesXmlFile;
    }
    
    private void setPropertiesXmlFile(XmlFile propertiesXmlFile) {
        this.propertiesXmlFile = propertiesXmlFile;
    }
    
   
}
