/*
 * Turns a SAX parse into at most five POIData entries plus one map link. The parser feeds the
 * callbacks in order. startDocument resets the array and unregisters the previous entries'
 * proximity listeners. startElement records the tag name and opens a fresh text buffer, and
 * characters appends to it. endElement copies the text into the field of the current entry that
 * matches the tag name, and moves to the next entry at each closing "poi". Callers read the
 * results through getPOIData and getMapLink once the parse is done.
 */
package POI;

import javax.microedition.location.LocationProvider;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {
	public static final int maxNumPOI = 5;
	private POIData[] poiData;
	private String strQName;
	private StringBuffer poiBuffer;
	private int uCounter;
	private String mapLink;
	
	/*
	 * importanti sono due metodi get questi metodi viene utilizzato per ricavare l'array
	 */
	POIData getPOIData(int uIndex) {
		// Valid indexes are 0 to 4; entries the XML never filled keep their -1/null defaults,
		// which isEmpty reports.
		return poiData[uIndex];
	}
	
	String getMapLink(){
		return mapLink;
	}
	
	/*
	 * Inzio del documento
	 */
	public void startDocument() throws SAXException {	
		// On the first parse the array is still null, so the null check skips the unregistering
		// loop.
		for (int i=0;poiData != null && i<maxNumPOI;i++)
			LocationProvider.removeProximityListener(poiData[i]);
		poiData = new POIData[maxNumPOI];
		for (int i=0;i<maxNumPOI;i++)
			poiData[i] = new POIData();
		
		uCounter = 0;
		strQName = null;
	}

	/* 
	 * Inzio di iun elemento 
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
	
				strQName = qName;	
				poiBuffer = new StringBuffer();
		
	}

	/* 
	 * Fine dell' elemento incontrato 
	 */	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Text is stored only when the closing tag matches the last opened tag, so container tags
		// such as "poi" never overwrite a field. POIs beyond the fifth are ignored: on the sixth,
		// uCounter is 5 and the test fails.
		if (uCounter<maxNumPOI && qName.equals(strQName)) {
			if (strQName.compareTo("id") == 0)
			{
				// Non-numeric text makes parseInt throw NumberFormatException, which is not caught
				// here and ends the parse.
				poiData[uCounter].uId = Integer.parseInt(poiBuffer.toString());
			}
			else if (strQName.compareTo("category") == 0)
			{
				poiData[uCounter].strCategory = poiBuffer.toString();
			}
			else if (strQName.compareTo("title") == 0)
			{
				poiData[uCounter].strTitle = poiBuffer.toString();
			}
			else if (strQName.compareTo("description") == 0)
			{
				poiData[uCounter].strDescription = poiBuffer.toString();	
			}
			else if (strQName.compareTo("website") == 0)
			{
				poiData[uCounter].strWebsite = poiBuffer.toString();	
			}
			else if (strQName.compareTo("latitudine") == 0)
			{
				poiData[uCounter].strLatitude = poiBuffer.toString();	
			}
			else if (strQName.compareTo("longitudine") == 0)
			{
				poiData[uCounter].strLongitude = poiBuffer.toString();	
			}
			else if (strQName.compareTo("rating") == 0)
			{
				poiData[uCounter].uRating = Integer.parseInt(poiBuffer.toString());	
			}
			else if (strQName.compareTo("address") == 0)
			{
				poiData[uCounter].strAddress = poiBuffer.toString();	
			}
			else if (strQName.compareTo("phone") == 0)
			{
				poiData[uCounter].strPhone = poiBuffer.toString();
			}
			else if (strQName.compareTo("distance") == 0) 
			{
				poiData[uCounter].uDistance = Integer.parseInt(poiBuffer.toString());
			}
			
					
		}
		if (qName.compareTo("poi")==0)
		{
			// The counter still advances past maxNumPOI, but the bound check above keeps writes
			// inside the array.
			uCounter++;
		}
		else if (qName.compareTo("link")==0) 
		{
			// The link is kept regardless of how many POIs were read.
			mapLink = poiBuffer.toString();
		}
		
	}
	/*
	 * Fine del documento
	 */
	public void endDocument() throws SAXException {}

	/*
	 * Caratteri incontrati fa una concat
	 */
	public void characters (char ch[], int start, int length) throws SAXException	{
		// SAX may deliver one element's text in several chunks, so the chunks are appended rather
		// than assigned.
		poiBuffer.append(ch, start, length);	
	}
}
