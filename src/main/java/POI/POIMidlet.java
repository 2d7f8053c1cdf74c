/*
 * Drives a location-aware points-of-interest client on a MIDP phone: it waits for a location
 * provider, lets the user tick interest categories, posts the current position and choices to a
 * server, parses the XML reply into a list, and offers details per item, rating updates and a
 * downloaded map. Each screen is built lazily by a getter, and command handlers force a rebuild by
 * nulling the field first. Each wait screen runs its task in the background and answers with a
 * success or failure command. The location callbacks keep currentQC up to date for the search
 * request, and the three network tasks share the connection and stream fields and hand results on
 * through xmlString and mapImage. Failures go through catchError, which stores the message for the
 * error alert and then throws so the wait screen reports failure.
 */
package POI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;
import javax.microedition.midlet.MIDlet;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.netbeans.microedition.lcdui.WaitScreen;
import org.netbeans.microedition.util.SimpleCancellableTask;

public class POIMidlet extends MIDlet implements CommandListener, LocationListener {
    
    /**
     * Tells startApp whether this is a first start or a return from pauseApp.
     */
    private boolean midletPaused = false;
  //GPS variables
    private LocationProvider lp; //Location Provider
    /**
     * Built when the provider-search task is first created and reused for every provider lookup.
     */
    private Criteria criteria;
    
    /**
     * Latest fix from the location listener. It stays null until the first update, which is why
     * the OK command checks it before any search is sent.
     */
    private QualifiedCoordinates currentQC;
    /**
     * Request body of the current POST, form-encoded as name=value pairs joined by '&'. It is
     * rebuilt before each search and before each rating update.
     */
    private String rawData;
    /**
     * Reply body of the last search or rating request. getPOIList parses it, so a rating request
     * overwrites the data the list is built from.
     */
    private String xmlString;
    /**
     * Message for the error alert, read whenever getInputAlert builds a new alert.
     */
    private String alertString;
    
    /**
     * Connection and stream sit in fields shared by all three network tasks, so
     * closeHttpConnection can release whichever is open. Only one request can use them at a time.
     */
    private HttpConnection connection;
    private java.io.InputStream is;
    
    /**
     * Holds the parsed POI entries and the map link. It is refilled each time getPOIList parses
     * xmlString.
     */
    private XMLHandler handler;
    
    /**
     * Handler slot of the POI shown on the description screen, taken from the list's row index.
     */
    private int selectedPOI;
    /**
     * uId of the POI last announced by notifyNearTo, or -1 when none, so the same POI is not
     * announced twice in a row.
     */
    private int lastPOInotified;
    /**
     * Decoded map from the download task. It is null until a download succeeds.
     */
    private javax.microedition.lcdui.Image mapImage;
    
    // <editor-fold defaultstate="collapsed" desc=" Generated Fields ">
    private Hashtable/*<Displayable, Displayable>*/ previousDisplayables = new Hashtable/*<Displayable, Displayable>*/();
    private Alert NearPOIAlert;
    private WaitScreen WaitingLocationProviderScreen;
    private javax.microedition.lcdui.Form InterestsForm;
    private StringItem stringItem;
    private ChoiceGroup choiceGroup;
    private WaitScreen WaitingScreen;
    private javax.microedition.lcdui.Alert InputAlert;
    private List POIList;
    private Form POIDescription;
    private StringItem Description;
    private Gauge RatingGauge;
    private WaitScreen WaitingRatingUpdate;
    private javax.microedition.lcdui.Form ViewMap;
    private WaitScreen DownloadMapScreen;
    private Command exitCommand;
    private Command okCommand;
    private Command backCommand;
    private javax.microedition.lcdui.Command ratingCommand;
    private Command mapCommand;
    private javax.microedition.lcdui.Image Error;
    private javax.microedition.lcdui.Image Nearest;
    private javax.microedition.lcdui.Image Loading;
    /**
     * Each task field is paired with a wait screen. The screen's getter nulls the task, so every
     * new screen gets a new task.
     */
    private SimpleCancellableTask LPtask;
    private javax.microedition.lcdui.Image Museum_icon;
    private javax.microedition.lcdui.Image Restaurant_icon;
    private javax.microedition.lcdui.Image Cinema_icon;
    private javax.microedition.lcdui.Image Hotel_icon;
    private javax.microedition.lcdui.Image Theatre_icon;
    private SimpleCancellableTask XMLtask;
    private SimpleCancellableTask Ratingtask;
    private SimpleCancellableTask Downloadtask;
    // </editor-fold>
    
    /** Creates a new instance of POIMidlet */
    public POIMidlet() {
        // Only the handler is created here. Screens, commands and tasks are created lazily on
        // first use.
        handler = new XMLHandler();
        rawData = null;
        xmlString = null;
        mapImage = null;
        selectedPOI = 0;
        lastPOInotified = -1;    //No previous poi notified
    }
        
    private Criteria setCriteria() {
        // Allows a provider that may charge for service and asks for 50 metres horizontal
        // accuracy. LocationProvider.getInstance returns null when no provider meets these
        // criteria.
        Criteria cr = new Criteria();
        cr.setCostAllowed(true);
        cr.setHorizontalAccuracy(50);
       
        return cr;
    }     
    
    
    //Location Provider available
    private void lpAvailable() {
        // Shows the provider found and registers this MIDlet for updates. The three -1 arguments
        // select the provider's default interval, timeout and maximum age.
        WaitingLocationProviderScreen.setText("Available location provider: \n" + lp.toString());
        lp.setLocationListener(this, -1, -1, -1);
        return;
    }
    
    //Location Provider unavailable
    private void lpUnavailable() {
        WaitingLocationProviderScreen.setText("No location provider available.");
        // Without a provider nothing else in the application can work, so the MIDlet ends here.
        exitMIDlet();
    }
    
    //Location Data
    private String getLocationData(Location loc) {
        // Returns an empty string when a position is known and a fixed message otherwise. When loc
        // is given, it also refreshes currentQC.
        String data = "";
        if (loc != null)
            currentQC = loc.getQualifiedCoordinates();
        if ((loc == null) || (currentQC == null))
            data = "Location unavailable";
       return data;
    }
    
   // Location Provider interface implementation - Start
    public void providerStateChanged(LocationProvider provider, int newState) {
        // Any state other than AVAILABLE, whether temporary or out of service, ends the MIDlet
        // through lpUnavailable. AVAILABLE registers the listener again.
        if (newState == LocationProvider.AVAILABLE)
            lpAvailable();
        else
            lpUnavailable();
        return;
    }

    public void locationUpdated(LocationProvider provider, Location location) {
        // currentQC becomes null if the location carries no coordinates. The OK command then
        // reports the position as unavailable.
        currentQC = location.getQualifiedCoordinates();        
        // The returned text is discarded here; the call only repeats the currentQC refresh.
        getLocationData(location);
        return;
    }

    // Location Provider interface implementation - End
    public void notifyNearTo(int uId) {
        // Check if we already notified it
        if (lastPOInotified == uId)
            return;
        // Recorded before the alert is shown, so repeated callbacks for the same POI return early.
        lastPOInotified=uId;
        
        // Linear search for the slot holding uId. A later match overwrites an earlier one, and
        // with no match uIndex stays 0, so the first slot is reported.
        int uIndex = 0;
        for(int i=0; i < XMLHandler.maxNumPOI; i++)
        {
            if(handler.getPOIData(i).uId == uId)
            {
                uIndex = i;
            }
        }
        System.out.println("notifyNearTo: " + (uIndex+1));
        // Dropping the old alert makes getNearPOIAlert build a new one. The back-link that
        // switchDisplayable records then points to the screen showing now.
        NearPOIAlert = null;
        String strText="";
        // The POI number is the slot plus one, matching the numbering of the list rows; for
        // example, slot 2 shows as n°3.
        strText+="You're near POI n°" + (uIndex+1) + "\n";
        strText+=handler.getPOIData(uIndex).strTitle + "\n";
        this.getNearPOIAlert().setString(strText);
        // The alert is passed as the next displayable rather than as an alert. switchDisplayable
        // therefore records the current screen, and Back on the alert returns to it.
        switchDisplayable(null, getNearPOIAlert());
    }
       
    public void catchError(String message) throws Exception {
        // Storing the message lets a rebuilt alert show it too, since the failure handlers null
        // InputAlert before calling getInputAlert.
        alertString=message;
        getInputAlert().setString(message);
        // Throwing from a wait-screen task is what makes the wait screen send FAILURE_COMMAND to
        // commandAction.
        throw new Exception(message);
    }
    
    public void closeHttpConnection()
    {
        // Each close is tried separately and its errors are ignored. The finally blocks null the
        // fields, so a second call does nothing.
        if(is != null)
        {
            try
            {
                is.close();
            }
            catch (Exception e) { }
            finally
            {
                is = null;
            }
        }
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (Exception e) { }
            finally
            {
                connection = null;
            }
        }
    }
    
    public void SetRawData()
    {
        // Builds the form body in choice order. For example, longitude 9.19 and latitude 45.46
        // with Cinema and Museum ticked give
        // longitude=9.19&latitude=45.46&interest0=Cinema&interest2=Museum. It needs a non-null
        // currentQC, which commandAction checks first.
        rawData="";
        rawData+="longitude=" + currentQC.getLongitude();
        rawData+="&latitude=" + currentQC.getLatitude();
        // Item 1 is the choice group because getInterestsForm adds the prompt text first. The
        // indices 0 to 4 follow the append order in getChoiceGroup.
        ChoiceGroup cg = (ChoiceGroup) (InterestsForm.get(1));
        if(cg.isSelected(0))
            rawData+="&interest" + 0 + "=Cinema";
        if(cg.isSelected(1))
            rawData+="&interest" + 1 + "=Hotel";
        if(cg.isSelected(2))
            rawData+="&interest" + 2 + "=Museum";
        if(cg.isSelected(3))
            rawData+="&interest" + 3 + "=Restaurant";
        if(cg.isSelected(4))
            rawData+="&interest" + 4 + "=Theatre";
    }
    
    private void switchToPreviousDisplayable() {
        // Looks up the screen that was showing before the current one. Nothing happens if none was
        // recorded.
        Displayable currentDisplayable = getDisplay().getCurrent();
        if (currentDisplayable != null) {
            Displayable nextDisplayable = (Displayable) previousDisplayables.get(currentDisplayable);
            if (nextDisplayable != null) {
               switchDisplayable(null, nextDisplayable);
            }
        }
    }
    
    private void initialize() {
    }
    
    public void startMIDlet() {
        // Clearing the field forces a fresh wait screen with a fresh provider-search task.
        WaitingLocationProviderScreen=null;

        switchDisplayable(null, getWaitingLocationProviderScreen());
    }
    
    public void resumeMIDlet() {
    }
    
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        Displayable currentDisplayable = display.getCurrent();
        // Records which screen each screen was entered from. Both values must be non-null, since
        // Hashtable rejects null keys and values. The alert argument itself is never recorded.
        if (currentDisplayable != null  &&  nextDisplayable != null) {
            previousDisplayables.put(nextDisplayable, currentDisplayable);
        }
        
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }
    
    /**
     * Dispatches on the screen that raised the command. Setting a screen field to null before
     * calling its getter forces that screen to be rebuilt with current data. For wait screens this
     * also builds a new task.
     */
    public void commandAction(Command command, javax.microedition.lcdui.Displayable displayable) {
        if (displayable == DownloadMapScreen) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                // After a failed map download, the error alert is shown with a newly built
                // download screen as its next screen.
                DownloadMapScreen=null;
                switchDisplayable(getInputAlert(), getDownloadMapScreen());
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                // Rebuilt so the form shows the image just downloaded.
                ViewMap=null;
                switchDisplayable(null, getViewMap());
            }
        } else if (displayable == InputAlert) {
            if (command == backCommand) {
                switchDisplayable(null, getInterestsForm());
            }
        } else if (displayable == InterestsForm) {
            if (command == exitCommand) {
                exitMIDlet();
            } else if (command == okCommand) {
                // No fix yet: the alert is rebuilt with the stored message and the user stays on
                // the form.
                if (currentQC == null) {
                    alertString = "Location unavailable";
                    InputAlert=null;
                    switchDisplayable(getInputAlert(), getInterestsForm());
                    return;
                }
                // The body must be built before the wait screen is shown, because the wait
                // screen's task posts rawData.
                SetRawData();
                
                WaitingScreen=null;
                switchDisplayable(null, getWaitingScreen());
            }
        } else if (displayable == NearPOIAlert) {
            if (command == backCommand) {
                switchToPreviousDisplayable();
            }
        } else if (displayable == POIDescription) {
            if (command == backCommand) {
                switchDisplayable(null, getPOIList());
            } else if (command == ratingCommand) {
                WaitingRatingUpdate=null;
                switchDisplayable(null, getWaitingRatingUpdate());
            }
        } else if (displayable == POIList) {
            if (command == List.SELECT_COMMAND) {
                POIListAction();
            } else if (command == backCommand) {
                // A new form also gets a new choice group with all boxes cleared.
                InterestsForm=null;
                switchDisplayable(null, getInterestsForm());
            } else if (command == mapCommand) {
                DownloadMapScreen=null;
                switchDisplayable(null, getDownloadMapScreen());
            }
        } else if (displayable == ViewMap) {
            if (command == backCommand) {
                switchDisplayable(null, getPOIList());
            }
        } else if (displayable == WaitingLocationProviderScreen) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                exitMIDlet();
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                InterestsForm=null;
                switchDisplayable(null, getInterestsForm());
            }
        } else if (displayable == WaitingRatingUpdate) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                // The alert is rebuilt to pick up alertString from catchError. The wait screen is
                // nulled so the screen passed after the alert carries a new rating task.
                InputAlert=null;
                WaitingRatingUpdate=null;
                switchDisplayable(getInputAlert(), getWaitingRatingUpdate());
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                // Dropped because the rating reply has replaced xmlString. The interests form is
                // kept with its current choices.
                POIList=null;
                switchDisplayable(null, getInterestsForm());
            }
        } else if (displayable == WaitingScreen) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                // Both are nulled: the alert so it picks up the message stored by catchError, and
                // the wait screen so the screen passed after the alert carries a new search task.
                InputAlert=null;
                WaitingScreen=null;
                switchDisplayable(getInputAlert(), getWaitingScreen());
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                POIList=null;
                switchDisplayable(null, getPOIList());
            }
        }
    }
    
    public SimpleCancellableTask getLPtask() {
        if (LPtask == null) {
            // The criteria are set when the task is first built, before the task can run.
            criteria=setCriteria();
            LPtask = new SimpleCancellableTask();
            LPtask.setExecutable(new org.netbeans.microedition.util.Executable() {
                public void execute() throws Exception {
                    
                    /*
                     * Find a Location Provider before leaving Initial Screen
                     */
                    while(lp == null)
                    {
                        try
                        {
                            // The loop body runs at most once. A provider ends the loop, while a
                            // null result or a LocationException leads to lpUnavailable and a
                            // thrown exception. If lp is already set, the task succeeds at once.
                            lp = LocationProvider.getInstance(criteria);
                        }
                        catch(LocationException le)
                        {
                            le.printStackTrace();
                            lp = null;
                        }
                        if(lp != null)
                            lpAvailable();
                        else
                        {
                            lpUnavailable();
                            // Throwing makes the wait screen report FAILURE_COMMAND, which
                            // commandAction answers by exiting.
                            throw new Exception("No location provider available.");
                        }
                    }
                }
            });
        }
        return LPtask;
    }
    
    public javax.microedition.lcdui.Image getLoading() {
        if (Loading == null) {
            try {
                // A missing or unreadable resource only prints a trace; the getter then returns
                // null and the screen shows no image. The icon and alert image getters below
                // follow the same pattern.
                Loading = Image.createImage("/loading.gif");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return Loading;
    }

    
    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand;
    }

    
    public Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("Ok", Command.OK, 0);
        }
        return okCommand;
    }

    
    public javax.microedition.lcdui.StringItem getStringItem() {
        if (stringItem == null) {
            stringItem = new StringItem("", "Please select your Interests:");
        }
        return stringItem;
    }

    
    public javax.microedition.lcdui.ChoiceGroup getChoiceGroup() {
        if (choiceGroup == null) {
            // The choice order fixes the interestN indices used in SetRawData, and all boxes start
            // cleared.
            choiceGroup = new ChoiceGroup("Interests", Choice.MULTIPLE);
            choiceGroup.append("Cinema", getCinema_icon());
            choiceGroup.append("Hotel", getHotel_icon());
            choiceGroup.append("Museum", getMuseum_icon());
            choiceGroup.append("Restaurant", getRestaurant_icon());
            choiceGroup.append("Theatre", getTheatre_icon());
            choiceGroup.setSelectedFlags(new boolean[] {false, false, false, false, false});
            choiceGroup.setFont(0, Font.getDefaultFont());
            choiceGroup.setFont(1, Font.getDefaultFont());
            choiceGroup.setFont(2, Font.getDefaultFont());
            choiceGroup.setFont(3, Font.getDefaultFont());
            choiceGroup.setFont(4, Font.getDefaultFont());
        }
        return choiceGroup;
    }

    public javax.microedition.lcdui.Image getCinema_icon() {
        if (Cinema_icon == null) {
            try {
                Cinema_icon = Image.createImage("/Cinema_icon.gif");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return Cinema_icon;
    }

    public javax.microedition.lcdui.Image getHotel_icon() {
        if (Hotel_icon == null) {
            try {
                Hotel_icon = Image.createImage("/Hotel_icon.gif");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return Hotel_icon;
    }

    
    public javax.microedition.lcdui.Image getMuseum_icon() {
        if (Museum_icon == null) {
            try {
                Museum_icon = Image.createImage("/Museum_icon.gif");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return Museum_icon;
    }

    
    public javax.microedition.lcdui.Image getRestaurant_icon() {
        if (Restaurant_icon == null) {
            try {
                Restaurant_icon = Image.createImage("/Restaurant_icon.gif");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return Restaurant_icon;
    }

    
    public javax.microedition.lcdui.Image getTheatre_icon() {
        if (Theatre_icon == null) {
            try {
                Theatre_icon = Image.createImage("/Theatre_icon.gif");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return Theatre_icon;
    }

    
    public SimpleCancellableTask getXMLtask() {
        if (XMLtask == null) {
            XMLtask = new SimpleCancellableTask();
            XMLtask.setExecutable(new org.netbeans.microedition.util.Executable() {
                public void execute() throws Exception {
                // responseCode stays 0 if an exception occurs before the server answers, which
                // produces the message Http error: 0.
                int responseCode=0;
                    // Cleared first so that a failed request is detected by xmlString still being
                    // null.
                    xmlString = null;
                    java.io.OutputStream os = null;
                    /*
                     * INTERACT WITH SERVER - WAIT SCREEN
                     */
                    try
                    {
                        connection = (HttpConnection)Connector.open("http://www.poi-server.example/mobi_comp/get_pois_xml.php");
                        connection.setRequestMethod(HttpConnection.POST);
                        connection.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
                        connection.setRequestProperty("User-Agent", "Mozilla/4.0");
                        connection.setRequestProperty("Content-Language", "it-IT");
                        connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                        // Content-Length uses the character count. This equals the byte count for
                        // the ASCII digits, signs and words that SetRawData builds.
                        connection.setRequestProperty("Content-Length",""+rawData.length()+"");
                            
                        os = connection.openOutputStream();                                                    
                        os.write(rawData.getBytes());
                        
                        // Reading the response code sends the request and waits for the reply.
                        // Only HTTP 200 yields a body.
                        responseCode = connection.getResponseCode();                        
                        if(responseCode == HttpConnection.HTTP_OK)
                        {
                            
                            is = connection.openInputStream();                                                                        
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();                                                    

                            int ch = 0;
                            byte[] data = new byte[4096];
                            // Reads in 4096-byte chunks until read returns -1, so bodies of any
                            // length are collected.
                            while((ch = is.read(data)) != -1)
                            {
                                buffer.write(data, 0, ch);
                            }
                            
                            // Decoded with the platform's default character encoding.
                            xmlString = new String(buffer.toByteArray());                            
                        }
                        // The connection is released before the checks below, so a thrown
                        // catchError leaves nothing open.
                        closeHttpConnection();
                    
                        os.close();
                    }
                    catch(Exception e) 
                    {
                        e.printStackTrace();
                        closeHttpConnection();
                        try { if(os != null) os.close(); } catch(Exception ce) { }
                    }
                            

                    /*
                     * CHECK XML
                     */
                    if(xmlString != null)
                    {
                        // A body that does not start with an XML declaration is treated as a
                        // server error message and shown as-is in the alert.
                        if(!xmlString.startsWith("<?xml"))
                        {
                            catchError(xmlString);
                        }
                    }
                    else
                    {
                        // No body was received; for example, a 404 reply produces Http error: 404.
                        catchError("Http error: " + Integer.toString(responseCode));
                    }
                }
            });
        }
        return XMLtask;
    }

    
    public Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 0);
        }
        return backCommand;
    }
    
    public void POIListAction() {
        // selectedPOI must be set before the description is rebuilt, because getPOIDescription and
        // getRatingGauge read it. The list row index is used directly as a handler slot, so rows
        // match slots when the filled slots come first with no gaps.
        selectedPOI=getPOIList().getSelectedIndex();
        POIDescription=null;
        switchDisplayable(null, getPOIDescription());
    }

    
    public javax.microedition.lcdui.StringItem getDescription() {
        if (Description == null) {
            Description = new StringItem("", "Selected POI description");
        }
        return Description;
    }

    
    public Gauge getRatingGauge() {
        if (RatingGauge == null) {
            // Interactive gauge from 0 to 5 starting at 2, then set to the stored rating. MIDP
            // clamps values outside 0..5 to the nearest end.
            RatingGauge = new Gauge("Change Rating:", true, 5, 2);
            RatingGauge.setValue(handler.getPOIData(selectedPOI).uRating);
        }
        return RatingGauge;
    }

    
    public Command getRatingCommand() {
        if (ratingCommand == null) {
            ratingCommand = new Command ("Change Rating", "Press here to update rating of this item",Command.ITEM, 0);
        }
        return ratingCommand;
    }

    
    public SimpleCancellableTask getRatingtask() {
        if (Ratingtask == null) {
            Ratingtask = new SimpleCancellableTask();
            Ratingtask.setExecutable(new org.netbeans.microedition.util.Executable() {
                public void execute() throws Exception {
                    int responseCode=0;
                    // The body is the id and the new rating; for example, POI uId 7 with the gauge
                    // at 4 gives id=7&Rating=4. RatingGauge is read here, so the description
                    // screen must already be built, as it is when this task runs from it.
                    rawData="";
                    rawData+="id="+handler.getPOIData(selectedPOI).uId;
                    rawData+="&Rating="+RatingGauge.getValue();
                    // The rating reply replaces xmlString and must also start with an XML
                    // declaration to count as success.
                    xmlString = null;
                    java.io.OutputStream os = null;
                    
                    /*
                     * INTERACT WITH SERVER - WAIT SCREEN
                     */
                    try
                    {
                        connection = (HttpConnection)Connector.open("http://www.poi-server.example/mobi_comp/DB/change_rating.php");
                        connection.setRequestMethod(HttpConnection.POST);
                        connection.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
                        connection.setRequestProperty("User-Agent", "Mozilla/4.0");
                        connection.setRequestProperty("Content-Language", "it-IT");
                        connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                        connection.setRequestProperty("Content-Length",""+rawData.length()+"");
                            
                        os = connection.openOutputStream();                                                    
                        os.write(rawData.getBytes());
                        
                        responseCode = connection.getResponseCode();                        
                        if(responseCode == HttpConnection.HTTP_OK)
                        {
                            
                            is = connection.openInputStream();                                                                        
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();                                                    

                            int ch = 0;
                            byte[] data = new byte[4096];
                            while((ch = is.read(data)) != -1)
                            {
                                buffer.write(data, 0, ch);
                            }
                            
                            xmlString = new String(buffer.toByteArray());                            
                        }
                        closeHttpConnection();
                    
                        os.close();
                    }
                    catch(Exception e) 
                    {
                        e.printStackTrace();
                        closeHttpConnection();
                        try { if(os != null) os.close(); } catch(Exception ce) { }
                    }
                            

                    /*
                     * CHECK XML
                     */
                    if(xmlString != null)
                    {
                        if(!xmlString.startsWith("<?xml"))
                        {
                            catchError(xmlString);
                        }
                    }
                    else
                    {
                        catchError("Http error: " + Integer.toString(responseCode));
                    }
                }
            });
        }
        return Ratingtask;
    }

    
    public WaitScreen getWaitingLocationProviderScreen() {
        if (WaitingLocationProviderScreen == null) {
            // Nulling the task makes getLPtask build a new one for this screen.
            LPtask=null;
            WaitingLocationProviderScreen = new WaitScreen(getDisplay());
            WaitingLocationProviderScreen.setTitle("POIMidlet");
            WaitingLocationProviderScreen.setCommandListener(this);
            WaitingLocationProviderScreen.setImage(getLoading());
            WaitingLocationProviderScreen.setText("Looking for a location provider...");
            WaitingLocationProviderScreen.setTask(getLPtask());
        }
        return WaitingLocationProviderScreen;
    }

    
    public WaitScreen getWaitingScreen() {
        if (WaitingScreen == null) {
            XMLtask=null;
            WaitingScreen = new WaitScreen(getDisplay());
            WaitingScreen.setTitle("POIMidlet");
            WaitingScreen.setCommandListener(this);
            WaitingScreen.setImage(getLoading());
            WaitingScreen.setText("Getting info from server...");
            WaitingScreen.setTask(getXMLtask());
        }
        return WaitingScreen;
    }

    
    public Alert getInputAlert() {
        if (InputAlert == null) {
            InputAlert = new Alert("POIMidlet", "Error", getError(), AlertType.ERROR);
            InputAlert.addCommand(getBackCommand());
            InputAlert.setCommandListener(this);
            InputAlert.setTimeout(Alert.FOREVER);
            // The stored message, prefixed with a tab, replaces the placeholder Error text.
            InputAlert.setString("\t" + alertString);
        }
        return InputAlert;
    }
     
    public javax.microedition.lcdui.List getPOIList() {
        if (POIList == null) {
            // Parses the current xmlString into the handler. A parse error is only printed, and
            // the list is built from whatever the handler then holds.
            SAXParserFactory factory = SAXParserFactory.newInstance();        
            
            try{
                SAXParser saxParser = factory.newSAXParser();
                saxParser.parse(new ByteArrayInputStream(xmlString.getBytes()), handler);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            
            POIList = new List("POIMidlet",List.IMPLICIT);
            POIList.addCommand(getBackCommand());
            POIList.addCommand(getMapCommand());
            POIList.setCommandListener(this);
            POIList.setSelectedFlags(new boolean[] {});
                        
            // Reset so that every POI in the new result can be announced again.
            lastPOInotified = -1; //No previous poi notified

            for(int p=0; p < XMLHandler.maxNumPOI; p++)
            {
                // Only filled slots become rows, and each is also handed this MIDlet and the
                // location provider.
                if(!handler.getPOIData(p).isEmpty())
                {
                    // Add to Location Provider
                    handler.getPOIData(p).addToLocationProvider(this, lp);
                    
                    // Row example: slot 0 titled Old Mill with rating 3, category Museum and
                    // distance 250 gives "\n1. Old Mill ***\nMuseum\n250 mt".
                    StringBuffer strBuffer = new StringBuffer();
                    strBuffer.append("\n" + Integer.toString(p+1) + ". ");
                    strBuffer.append(handler.getPOIData(p).strTitle + " ");
                    for(int s=0; s < handler.getPOIData(p).uRating; s++)
                        strBuffer.append("*");
                    strBuffer.append("\n" + handler.getPOIData(p).strCategory);
                    strBuffer.append("\n" + handler.getPOIData(p).uDistance +" mt");
                    POIList.append(strBuffer.toString(), null);
                }
            }
        }
        return POIList;
    }

    
    public Form getPOIDescription() {
        if (POIDescription == null) {
            // Both item fields are cleared so they are rebuilt for the POI now selected.
            Description=null;
            RatingGauge=null;
            POIDescription = new Form("POIMidlet", new Item[] { getDescription(), getRatingGauge() });
            POIDescription.addCommand(getBackCommand());
            POIDescription.addCommand(getRatingCommand());
            POIDescription.setCommandListener(this);
            
            StringBuffer strBuffer = new StringBuffer();
            // An empty slot leaves the description text blank.
            if(!handler.getPOIData(selectedPOI).isEmpty())
            {
                strBuffer.append("\nTitle: " + handler.getPOIData(selectedPOI).strTitle + " ");
                for(int s=0; s < handler.getPOIData(selectedPOI).uRating; s++)
                    strBuffer.append("*");
                strBuffer.append("\nCategory: \t" + handler.getPOIData(selectedPOI).strCategory);
                strBuffer.append("\nDescription: \t" + handler.getPOIData(selectedPOI).strDescription);
                strBuffer.append("\nLink: \t" + handler.getPOIData(selectedPOI).strWebsite);
                strBuffer.append("\nCoordinates: \t" + handler.getPOIData(selectedPOI).strLatitude + ", " + handler.getPOIData(selectedPOI).strLongitude);
                strBuffer.append("\nAddress: \t" + handler.getPOIData(selectedPOI).strAddress);
                strBuffer.append("\nPhone: \t" + handler.getPOIData(selectedPOI).strPhone);
                strBuffer.append("\n\n");
            }
            Description.setText(strBuffer.toString());
        }
        return POIDescription;
    }

    
    public javax.microedition.lcdui.Form getInterestsForm() {
        if (InterestsForm == null) {
            stringItem=null;
            choiceGroup=null;
            InterestsForm = new Form("POIMidlet", new Item[] { getStringItem(), getChoiceGroup() });
            InterestsForm.addCommand(getExitCommand());
            InterestsForm.addCommand(getOkCommand());
            InterestsForm.setCommandListener(this);
            // A new interests form cancels any search task still held and clears the field.
            if (XMLtask!=null) {
                XMLtask.cancel();
                XMLtask=null;
            }
        }
        return InterestsForm;
    }

    public WaitScreen getWaitingRatingUpdate() {
        if (WaitingRatingUpdate == null) {
            // Nulling the task makes getRatingtask build a new one, which reads the current
            // selectedPOI and gauge value.
            Ratingtask=null;
            WaitingRatingUpdate = new WaitScreen(getDisplay());
            WaitingRatingUpdate.setTitle("POIMidlet");
            WaitingRatingUpdate.setCommandListener(this);
            WaitingRatingUpdate.setImage(getLoading());
            WaitingRatingUpdate.setText("Updating rating for selected POI...");
            WaitingRatingUpdate.setTask(getRatingtask());
        }
        return WaitingRatingUpdate;
    }

    
    public Command getMapCommand() {
        if (mapCommand == null) {
            mapCommand = new Command("View Map", "View POI on the map", Command.ITEM, 0);
        }
        return mapCommand;
    }

    
    public javax.microedition.lcdui.Form getViewMap() {
        if (ViewMap == null) {
            ViewMap = new Form("POIMidlet", new Item[] { });
            ViewMap.addCommand(getBackCommand());
            ViewMap.setCommandListener(this);
            
            // The alternate text is what the device may show when it cannot display the image.
            ImageItem imageItem = new ImageItem("", mapImage, ImageItem.PLAIN, "It's not possible to get POI Map");
            // Requests two thirds of the form's size; for example, a 240 by 300 form asks for 160
            // by 200.
            imageItem.setPreferredSize(ViewMap.getWidth()*2/3,ViewMap.getHeight()*2/3);
            ViewMap.append(imageItem);
        }
        return ViewMap;
    }

    
    public WaitScreen getDownloadMapScreen() {
        if (DownloadMapScreen == null) {
            Downloadtask=null;
            DownloadMapScreen = new WaitScreen(getDisplay());
            DownloadMapScreen.setTitle("POIMidlet");
            DownloadMapScreen.setCommandListener(this);
            DownloadMapScreen.setImage(getLoading());
            DownloadMapScreen.setText("Downloading POI map...");
            DownloadMapScreen.setTask(getDownloadtask());
        }
        return DownloadMapScreen;
    }

    
    public SimpleCancellableTask getDownloadtask() {
        if (Downloadtask == null) {
            Downloadtask = new SimpleCancellableTask();
            Downloadtask.setExecutable(new org.netbeans.microedition.util.Executable() {
                public void execute() throws Exception {
                    int responseCode=0;
                    // Cleared first so that only a successful decode leaves a non-null image.
                    mapImage = null;
                    /*
                     * INTERACT WITH SERVER - WAIT SCREEN
                     */
                    try
                    {
                        // Appends the height and width of whatever is displayed to the handler's
                        // map link. For example, 320 high and 240 wide give link&iht=320&iwd=240.
                        connection = (HttpConnection)Connector.open(handler.getMapLink()  + "&iht=" + getDisplay().getCurrent().getHeight() +"&iwd=" +getDisplay().getCurrent().getWidth());
                        responseCode = connection.getResponseCode();                        
                        if(responseCode == HttpConnection.HTTP_OK)
                        {
                            
                            is= connection.openInputStream();
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();                                                    

                            int ch = 0;
                            // 128 KiB read chunk for the image data.
                            byte[] data = new byte[131072];
                            while((ch = is.read(data)) != -1)
                            {
                                buffer.write(data, 0, ch);
                            }
                            
                            // Undecodable data makes createImage throw, which is caught below and
                            // leaves mapImage null.
                            mapImage = Image.createImage(buffer.toByteArray(), 0, buffer.size());
                        }
                        closeHttpConnection();
                    }
                    catch(Exception e) 
                    {
                        e.printStackTrace();
                        closeHttpConnection();
                    }

                    // A null image, from a reply other than 200 or from any error, fails the task.
                    if(mapImage == null)
                        catchError("Unable to download Image");
                }
            });
        }
        return Downloadtask;
    }

    
    public javax.microedition.lcdui.Image getError() {
        if (Error == null) {
            try {
                Error = Image.createImage("/error.jpg");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return Error;
    }

    
    public Alert getNearPOIAlert() {
        if (NearPOIAlert == null) {
            // notifyNearTo replaces the text, and the alert stays up until Back is pressed.
            NearPOIAlert = new Alert("POIMidlet", "You're near to POI n° ", getNearest(), AlertType.INFO);
            NearPOIAlert.addCommand(getBackCommand());
            NearPOIAlert.setCommandListener(this);
            NearPOIAlert.setTimeout(Alert.FOREVER);
        }
        return NearPOIAlert;
    }

    
    public javax.microedition.lcdui.Image getNearest() {
        if (Nearest == null) {
            try {
                Nearest = Image.createImage("/maps.gif");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return Nearest;
    }
    
    public Display getDisplay () {
        return Display.getDisplay(this);
    }
    
    public void exitMIDlet() {
        // Passing two nulls records nothing in the back-link table before the MIDlet reports
        // itself destroyed.
        switchDisplayable (null, null);
        destroyApp(true);
        notifyDestroyed();
    }
    
    public void startApp() {
        // A resume skips initialisation, so the screens and tasks built earlier are kept.
        if (midletPaused) {
            resumeMIDlet ();
        } else {
            initialize ();
            startMIDlet ();
        }
        midletPaused = false;
    }
    
    public void pauseApp() {
        midletPaused = true;
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
}
