/*
 * Gives one shared instance that maps each module to its storage directory and list.xml path, and
 * parses that file into at most 50 StoryInfo records of id, name and uri. loadXml resolves the
 * path through getListXmlPath, builds a DOM parser that refuses doctype declarations, and reads
 * the child text of each rec element through xmlReadValue. Parse and IO errors are swallowed, so
 * callers get whatever was collected before the failure instead of an exception.
 */
package cn.valvivia.starshow;

import android.util.Log;

import cn.valvivia.starshow.domain.StoryInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DataManager {
	
	public static final int MAX_XML_RECORD = 50;
	
	private static DataManager dataManager = null;

	/**
	 * Created lazily on the first call; the lock is taken only while the instance is still null.
	 */
	public static DataManager getInstance() {
		if (dataManager != null)
			return dataManager;
		if (dataManager == null) {
			synchronized (DataManager.class) {
				if (dataManager == null) {
					dataManager = new DataManager();
				}
			}
		}

		return dataManager;

	}
	
	public String getDirPath(ModuleType module) {

		String dir="";

		switch (module) {
		case STORY:
			dir="/sdcard/Starshow/story/";
			break;
		case MUSIC:
			dir="/sdcard/Starshow/music/";
			break;
		case FRIEND:
			dir="/sdcard/Starshow/friend/";
			break;
		case MOVIE:
			dir="/sdcard/Starshow/movie/";
			break;
		// A module with no case here gets an empty string.
		default:
			break;
		}

		return dir;
	}
	
	public String getListXmlPath(ModuleType module) {

		String listPath ="";

		switch (module) {
		case STORY:
			listPath="/sdcard/Starshow/story/list.xml";
			break;
		case MUSIC:
			listPath="/sdcard/Starshow/music/list.xml";
			break;
		case FRIEND:
			listPath="/sdcard/Starshow/friend/list.xml";
			break;
		case MOVIE:
			listPath="/sdcard/Starshow/movie/list.xml";
			break;
		default:
			break;
		}

		return listPath;
	}
	
	/**
	 * Takes the first descendant element with this tag and joins its child node values, each
	 * trimmed; for example, <name> Ann </name> gives "Ann". A missing tag, or a child with no node
	 * value such as a nested element, throws inside the try and yields "".
	 */
	public static String xmlReadValue(Element em, String keyName) {

		StringBuffer sb = new StringBuffer();
		try {
			Element firstNameElement = (Element) em.getElementsByTagName(
					keyName).item(0);

			NodeList textFNList = firstNameElement.getChildNodes();

			for (int i = 0; i < textFNList.getLength(); i++) {
				sb.append(textFNList.item(i).getNodeValue().trim());
			}
		} catch (Exception e) {
			return "";
		}
		return sb.toString();
	}

	public List<?> loadXml(ModuleType moduleType) {

		String listFilePath = getListXmlPath(moduleType);

		// Stays null for a module matching none of the cases, and null is then returned.
		List<?> list = null;
		switch (moduleType) {
		case STORY:
			list = new ArrayList<StoryInfo>();
			break;

		case MUSIC:
			list = new ArrayList<StoryInfo>();
			break;

		case FRIEND:
			list = new ArrayList<StoryInfo>();
			break;

		case MOVIE:
			list = new ArrayList<StoryInfo>();
			break;

		}

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// the list file lives on shared storage, so refuse DTDs and entities
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(new File(listFilePath));

			// getElementsByTagName matches rec elements at any depth, in document order.
			NodeList nl = doc.getDocumentElement().getElementsByTagName("rec");
			for (int i = 0; i < nl.getLength(); i++) {

				Node node = nl.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;

				// i counts matched rec elements, so indexes 0 to 49 are kept; a file with 60
				// records yields 50.
				if (i >= MAX_XML_RECORD)
					break;
				switch (moduleType) {
				case STORY:
				case MUSIC:
				case FRIEND:
				case MOVIE:
				
					StoryInfo info = new StoryInfo();
					
					Element em = (Element) node;
					
					info.setId(xmlReadValue(em, "id"));
					info.setName(xmlReadValue(em, "name"));
					// The url is read from the uri tag.
					info.setUrl(xmlReadValue(em, "uri"));
					
					((ArrayList)list).add(info);
					break;
				}
			}

		} catch (IOException e) {
		} catch (SAXException e) {
		} catch (ParserConfigurationException e) {
		} catch (Exception e) {
		} finally {
			Log.v("PlayList", "loadSongXml() finally, ");
		}

		return list;

	}
}
