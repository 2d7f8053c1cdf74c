/*
 * Holds one point of interest read from XML, with -1 or null marking a field that is still unset.
 * It can register itself as a location proximity listener at its own coordinates. When the device
 * comes near that point, it passes its id to the midlet. The midlet reference is stored before
 * registration, so it is in place before any proximity event can reach it.
 */
package POI;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.ProximityListener;

class POIData implements ProximityListener{
	int uId;
	String strTitle;
	String strCategory;
	String strDescription;
	String strWebsite;
	String strLatitude;
	String strLongitude;
	String strAddress;
	String strPhone;
	int uDistance;
	int uRating;
	POIMidlet pMidlet;
	POIData(){
		uId	= uRating = -1 ;
		uDistance = -1 ;
		strTitle = null;
		strCategory =null;
		strDescription =null;
		strWebsite =null;
		strLatitude = null;
		strLongitude = null;
		strPhone = null;
		strAddress = null;
	}
	boolean isEmpty(){
		// Returns true as soon as any single field is still unset, not only when every field is.
		if (uId!=-1 && uRating!=-1 && uDistance!=-1 && 
				strTitle!= null && strCategory!=null && strDescription!=null && strWebsite!= null && 
				strLatitude!=null && strLongitude!=null && strAddress!=null && strPhone!=null)
			return false;
		else 
			return true;
	}
	public void proximityEvent(final Coordinates coordinates, Location location) 
	{
	   	System.out.println("proximityEvent: "+coordinates.getLatitude()+", "+coordinates.getLongitude());
	   	pMidlet.notifyNearTo(uId);
	}

	public void monitoringStateChanged(boolean isMonitoringActive)
	{
		System.out.println("monitoringStateChanged: "+isMonitoringActive);
	}	
	public void addToLocationProvider(POIMidlet m, LocationProvider lp){
		try{
			// Drops any earlier registration of this object first, so calling this again does not
			// leave a duplicate listener.
			LocationProvider.removeProximityListener(this);
			pMidlet=m;
			// If either coordinate string is null or not numeric, parsing throws, the catch below
			// handles it, and no listener is added.
			Coordinates c = new Coordinates(Double.valueOf(strLatitude).doubleValue(), Double.valueOf(strLongitude).doubleValue(), 0f);
			LocationProvider.addProximityListener(this,c, 100f);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
