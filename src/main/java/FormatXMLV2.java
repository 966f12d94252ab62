/*
 * Rewrites every .xml file in the working directory in place: main lists the directory, readXML
 * parses each file into the static doc, and writeXML builds a new document from doc and overwrites
 * the same path. The rewrite keeps only the root name and the FeatureSet children, and turns each
 * element under a FeatureSet into an Element entry. The entry's type comes from the element name's
 * prefix, and its locator child comes from the prefix of its value attribute. Elements with an
 * unknown prefix are kept as XML comments and set the static error flag, which main checks at the
 * end. readXML must run before writeXML for each file, because writeXML reads doc.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FormatXMLV2 {
	private static final Logger LOGGER = Logger.getLogger(FormatXMLV2.class);
	
	private static final String logPropertiesFileName = "AFTLog4J.properties"; 
	private static String logPropertiesFilePath = "";
	private static final String logFileName = "AutomatedXMLConverter.log";
	/**
	 * Set by writeXML on any unrecognised node and never reset, so one bad node in any file makes
	 * main log the final warning once.
	 */
	private static boolean error = false;
	
	/**
	 * Filled only by initLog, so getLogFile throws a NullPointerException if initLog was not
	 * called first.
	 */
	private Properties props=null;
	/**
	 * Static, so the parsed tree is shared across instances and stays from one file until the next
	 * parse succeeds.
	 */
	private static Document doc = null;
	
	public void readXML(String filePath) throws Exception{
		LOGGER.info("-----------------------------------------------------------------------------------------------------------------------");
		LOGGER.debug("Data received by XML Parser: " + filePath);
		File file = new File(filePath);		
		// The suffix test is case-sensitive, so "a.XML" is skipped and doc keeps the tree from the
		// earlier file.
		if(file.isFile() &&  filePath.endsWith(".xml")){
			LOGGER.trace("XML file received");
			createXMLObject(filePath);
		}
	}
	/**
	 * Reads the XML file defined with the argument filePath
	 * @param filePath
	 * @throws Exception
	 */
	private void createXMLObject(String filePath) throws Exception{
			System.out.println("Reading the XML file [" + filePath + "]");
			File file = new File(filePath);
				 
			// Each parser failure is printed and rethrown wrapped in a plain Exception, with the
			// original kept as its cause, so main's per-file catch handles all three alike.
			try{
				DocumentBuilder db = null;
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// external entities are not resolved while parsing
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setExpandEntityReferences(false);
				LOGGER.trace("Creating XML Document Object");			
				db = dbf.newDocumentBuilder();
				LOGGER.debug("Parsing the XML file [" + filePath + "]");											
				doc = db.parse(file);
			} catch (ParserConfigurationException e) {
				System.out.println("Exception::" + e);
				throw new Exception(e);
			} catch (SAXException e) {
				System.out.println("Exception::" + e);				
				throw new Exception(e);
			} catch (IOException e) {
				System.out.println("Exception::" + e);				
				throw new Exception(e);
			}
			
			// Merges adjacent text nodes and removes empty ones in the tree that writeXML then
			// walks.
			doc.getDocumentElement().normalize();
			
			LOGGER.info("Completed reading the XML file [" + filePath + "]");
	}
    

	/**
	 * 
	 * @param filePath
	 * @throws ParserConfigurationException 
	 * @throws TransformerException 
	 */
	public void writeXML(String filePath) throws ParserConfigurationException, TransformerException {
		// verify the node names
		String [] prefixes={"btn","cln", "nonTxt","cbo","chk","dlg","frm","img","lbl","lnk","lst","pge","rad","txt","spn","tbl","win","nontxt"};
		
		Node node = doc.getDocumentElement();
		String rootNode=node.getNodeName();
		LOGGER.trace("root node=" + rootNode);
		
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // The output is a fresh document, so root attributes and any root children other than
        // FeatureSet elements are dropped.
        Document document = documentBuilder.newDocument();
 
        // Defining the root element. This will be the top most element
        Element rootElement = document.createElement(rootNode);
        document.appendChild(rootElement);
        
        if(node.hasChildNodes()){
			NodeList nodeList=node.getChildNodes();
			int childNodeListLength=nodeList.getLength();
			// A FeatureSet element missing a name attribute makes getNamedItem return null and
			// throws here, which abandons the whole file.
			for(int i=0;i<childNodeListLength;i++){
				Node childNode=nodeList.item(i);
				// Only element nodes are read, so whitespace text between elements is skipped. The
				// name attribute must exist or the setAttribute call below throws.
				if(childNode.getNodeType()==Node.ELEMENT_NODE && childNode.getNodeName().equalsIgnoreCase("FeatureSet")){
					Element childElement = document.createElement("FeatureSet");	
					childElement.setAttribute("name", childNode.getAttributes().getNamedItem("name").getNodeValue());
					NodeList grandChildNodeList=childNode.getChildNodes();
					int grandChildNodeListLength=grandChildNodeList.getLength();
					for(int j=0;j<grandChildNodeListLength;j++){
						Node grandChildNode=grandChildNodeList.item(j);
						if(grandChildNode.getNodeType()==Node.ELEMENT_NODE){
							String nodeName=grandChildNode.getNodeName();
							// A name shorter than three characters makes substring throw, and main
							// then skips that file without writing it.
							String threeLetterPrefix=nodeName.substring(0, 3).toLowerCase();							
							String sixLetterPrefix="";
							// The six-letter prefix is taken whenever the name has six characters
							// or more, so a name of exactly "nontxt" matches it too.
							if(nodeName.length()>=6){
								sixLetterPrefix=nodeName.substring(0, 6).toLowerCase();
							}							
							// Every element under a FeatureSet needs a value attribute, valid or
							// not, or this throws a NullPointerException.
							String attrValue=grandChildNode.getAttributes().getNamedItem("value").getNodeValue();
							// For example, "lblTitle" passes on "lbl", and "nontxtName" passes on
							// its six-letter "nontxt". "saveButton" fails both "sav" and "saveBu",
							// so it is written back as the comment <saveButton value="..."/>.
							if(!Arrays.asList(prefixes).contains(threeLetterPrefix) && !Arrays.asList(prefixes).contains(sixLetterPrefix)){
								String commentNode = "<" + nodeName
											+ " " + "value=\""
											+ grandChildNode.getAttributes().getNamedItem("value").getNodeValue() + "\"" + "/>";
								childElement.appendChild(document.createComment(commentNode));
								LOGGER.error("Invalid node: " + commentNode);
								error = true;
							} else {
								Element grandChildElement = document.createElement("Element");
								
								// The first matching prefix wins, and a name that fits none of
								// these branches gets no type attribute.
								if(nodeName.startsWith("btn")){
									grandChildElement.setAttribute("type", "Button");								
								} else if(nodeName.startsWith("cln")){
									grandChildElement.setAttribute("type", "Calendar");	
								} else if(nodeName.startsWith("nonTxt") || nodeName.startsWith("nontxt")){
									grandChildElement.setAttribute("type", "Non-Editable Textbox");	
								} else if(nodeName.startsWith("cbo")){
									grandChildElement.setAttribute("type", "Combobox");	
								} else if(nodeName.startsWith("chk")){
									grandChildElement.setAttribute("type", "Checkbox");	
								} else if(nodeName.startsWith("dlg")){
									grandChildElement.setAttribute("type", "Dialog");	
								} else if(nodeName.startsWith("frm")){
									grandChildElement.setAttribute("type", "Frame");	
								} else if(nodeName.startsWith("img")){
									grandChildElement.setAttribute("type", "Image");
								} else if(nodeName.startsWith("lbl")){
									grandChildElement.setAttribute("type", "Label");	
								} else if(nodeName.startsWith("lnk")){
									grandChildElement.setAttribute("type", "Link");	
								} else if(nodeName.startsWith("lst")){
									grandChildElement.setAttribute("type", "Listbox");		
								} else if(nodeName.startsWith("pge")){
									grandChildElement.setAttribute("type", "Page");	
								} else if(nodeName.startsWith("rad")){
									grandChildElement.setAttribute("type", "Radiobutton");	
								} else if(nodeName.startsWith("txt")){
									grandChildElement.setAttribute("type", "Textbox");
								} else if(nodeName.startsWith("spn")){
									grandChildElement.setAttribute("type", "SpanArea");
								} else if(nodeName.startsWith("win")){
									grandChildElement.setAttribute("type", "Window");
								} else if(nodeName.startsWith("tbl")){
									grandChildElement.setAttribute("type", "WebTable");
								}
									
								grandChildElement.setAttribute("name", nodeName);
								Element descendantChildElement=null;
								// For example, "//div[@id='a']" gives xpath, and "name=user" gives
								// a name element whose text is still "name=user", because only
								// "link=" is stripped. Any value without one of these prefixes
								// becomes an id element.
								if(attrValue.startsWith("/")){
									descendantChildElement=document.createElement("xpath");
								} else if(attrValue.startsWith("name=")){
									descendantChildElement=document.createElement("name");									
								} else if(attrValue.startsWith("css=")){
									descendantChildElement=document.createElement("css");
								} else if(attrValue.startsWith("link=")){
									descendantChildElement=document.createElement("link");
									// Only the leading "link=" is removed. For example, "link=Home"
									// becomes "Home".
									attrValue = attrValue.substring("link=".length());									
								} else {
									descendantChildElement=document.createElement("id");									
								}
								
								descendantChildElement.appendChild(document.createTextNode(attrValue));
								
								// Each entry gets a PageTitle holding a single space as
								// placeholder text.
								Element pageTitle = document.createElement("PageTitle");
								pageTitle.appendChild(document.createTextNode(" "));
								grandChildElement.appendChild(descendantChildElement);
								grandChildElement.appendChild(pageTitle);
								
								childElement.appendChild(grandChildElement);
							}
						}
					}
					// The FeatureSet is appended even when all its children were invalid and it
					// holds only comments.
					rootElement.appendChild(childElement);
				}
			}
		} 
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(document);
		
		// The output path is the input path, so the source file is overwritten with the converted
		// form.
		StreamResult result = new StreamResult(new File(filePath));
		
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The indent-amount key is read by the JDK's built-in transformer; without it INDENT alone
        // may give no visible indentation.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(source, result);
		
		LOGGER.info("Completed writing the XML file [" + filePath + "]");
	}
	
	/**
	 * Create the Log file
	 * @throws Exception
	 */
	public void initLog() throws Exception{
		// The log file is created relative to the working directory. Each call adds another
		// appender, so calling initLog twice writes each line twice.
		RollingFileAppender appender = new RollingFileAppender(new PatternLayout("%d{yyyy/MM/dd HH:mm:ss.S};%5p;(%F:%L);%m%n"), logFileName);
		LOGGER.setLevel(Level.DEBUG);
		LOGGER.addAppender(appender);
		props = new Properties();
		// The properties are looked up on the classpath. If the resource is absent the stream is
		// null, and props.load throws a NullPointerException. main then catches it before any file
		// is processed.
		try(InputStream in = FormatXMLV2.class.getClassLoader().getResourceAsStream(logPropertiesFilePath + logPropertiesFileName)){
			props.load(in);
		}
	}
	/**
	 * Return the Log file
	 */
	public String getLogFile(){
		// Returns null if the properties resource has no such key.
		return props.getProperty("log4j.appender.R.File");
	}
	
	public static void main(String[] args) {
		try {
			LOGGER.info("Initializing logger. LogFilePath [" + logPropertiesFilePath + "], LogFileName [" + logPropertiesFileName + "]");
			FormatXMLV2 xml=new FormatXMLV2();
			File f = new File(".");
			xml.initLog();
			
			// Only the working directory itself is scanned, not its subdirectories.
			for(File file : f.listFiles()){
				if(file.isFile() && file.getCanonicalFile().toString().endsWith(".xml")){
					// The catch is per file, so a parse or conversion failure is logged and the
					// loop moves on to the next file.
					try{
						xml.readXML(file.getCanonicalFile().toString());
						xml.writeXML(file.getCanonicalFile().toString());
					} catch(Exception e){
						LOGGER.error("Exception :" + e);
					}
				}
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.error("IOException :" + e);
		} catch(Exception e){
			e.printStackTrace();
			LOGGER.error("Exception :" + e);
		} finally{
			LOGGER.info("-----------------------------------------------------------------------------------------------------------------------");
			// Reached even after an exception, and it reports once for all files rather than
			// naming which files hold commented nodes.
			if(error){
				LOGGER.warn("All Errors are commented in respective XML files, since node name not as per the standards provided at "
						+ "\"http://docs.example/wiki/index.php/Object_Repository\" \n"
						+ "Need to manually re-structure the node in respective XML file");
			}
		}		
	}
	
}
