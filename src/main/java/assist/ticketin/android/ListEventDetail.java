/*
 * Holds one event's details as a Serializable value and, through static helpers, keeps a cache of
 * per-event PNG files in an Events folder under the ApplicationState output path in step with an
 * event list. checkEventsImg asks getProdImg to download the image of each event whose
 * <eventID>.png is missing, then deleteOldEventImg removes PNGs whose ID matches no listed event.
 * existAllEventImg reports whether every listed event has its file, and getEventImg decodes one
 * file. All helpers share the same path scheme and cast the given Context to ApplicationState, so
 * callers must pass that application object.
 */
package assist.ticketin.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import assist.ticketin.android.restclient.WcfClient;

import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListEventDetail implements Serializable {
	
	/**
	 * Explicit serial version; changing it makes instances serialized under the old value fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private int eventID;
	private String title;
	private int userFavoriteEventID;
	private boolean isFinish;
	private boolean isNew;
	private String startDateTime;
	private boolean isReadQR;
	private String description;
	/**
	 * Image URL handed to getProdImg; an empty string means no download is attempted.
	 */
	private String image;
	private double latitude;
	private double longitude;
	private String address;
	private String contact;
	
	/**
	 * Every field is assigned through its setter, and no argument is validated, so nulls and any
	 * coordinates are stored as given.
	 */
	public ListEventDetail(int eventID, String title, boolean isFinish, boolean isNew, String startDateTime, boolean isReadQR, String description, String image, 
			double latitude, double longitude, int userFavoriteEventID, String address, String contact){
		
		this.setEventID(eventID);
		this.setTitle(title);
		this.setFinish(isFinish);
		this.setNew(isNew);
		this.setStartDateTime(startDateTime);
		this.setReadQR(isReadQR);
		this.setDescription(description);
		this.setImage(image);
		this.setLatitude(latitude);
		this.setLongitude(longitude);
		this.setUserFavoriteEventID(userFavoriteEventID);
		this.setAddress(address);
		this.setContact(contact);
	}
	
	public int getEventID() {
		return eventID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getUserFavoriteEventID() {
		return userFavoriteEventID;
	}

	public void setUserFavoriteEventID(int userFavoriteEventID) {
		this.userFavoriteEventID = userFavoriteEventID;
	}

	public boolean isFinish() {
		return isFinish;
	}

	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public boolean isReadQR() {
		return isReadQR;
	}

	public void setReadQR(boolean isReadQR) {
		this.isReadQR = isReadQR;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}
	
	/**
	 * Only missing files are requested, so an image already on disk is never refreshed, even when
	 * the event's image URL changes.
	 */
	public static void checkEventsImg(Context context, ArrayList<ListEventDetail> listEvents){
		ApplicationState appState = ((ApplicationState)context);
		//Recorre la lista de eventos
		for (final ListEventDetail event : listEvents) {
			// For event 42 this is <output>/Events/42.png; the name must match the one written in
			// onSuccess and the one parsed back in deleteOldEventImg.
			File imgFile = new  File(appState.getOutputFile() + File.separator + "Events" + File.separator + event.getEventID() + ".png");
		    if(!imgFile.exists()){
		    	getProdImg(event.getImage(), event.getEventID(), appState.getOutputFile() + File.separator + "Events" + File.separator);
		    }
		}
		//borra las imagenes de eventos obsoletas
		deleteOldEventImg(context, listEvents);
	}

	/**
	 * A null urlImage throws NullPointerException at isEmpty; the file is written only when the
	 * handler's onSuccess runs.
	 */
	private static void getProdImg(String urlImage, final int eventID, final String filePath) {
		
		if (!urlImage.isEmpty()){
			//Crea un request de tipo BinaryHttpResponseHandler
			WcfClient.getImage(urlImage, new BinaryHttpResponseHandler() {
			
				//Hace el llamado en caso de exito
				@Override
				public void onSuccess(byte[] fileData) {
					
					try {
					    // decodeByteArray returns null for bytes it cannot decode; compress then
					    // throws, the catch drops it and no file is written, so a later
					    // checkEventsImg requests the image again.
					    Bitmap icono = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
					    
					    File dir = new File(filePath);
					    // Creates the Events folder and any missing parents the first time an
					    // image is saved.
					    if(!dir.exists())
					        dir.mkdirs();
					    
					    File file = new File(dir, eventID + ".png");
					    FileOutputStream fOut = new FileOutputStream(file);
		
					    // Re-encodes to PNG whatever format was downloaded; PNG is lossless, so
					    // the quality value 100 has no effect.
					    icono.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					    fOut.flush();
					    fOut.close();
					    // Frees the bitmap's pixel memory, since only the file on disk is kept.
					    icono.recycle();
					    
					} catch (Exception e) {
						
					}
				}
				
				//Hace el llamado en caso de falla
			    @Override
			    public void onFailure(Throwable e, String response) {

			    }
			});
		}
	}
	
	/**Borra las imagenes de ID de eventos que ya no se usan en la lista de eventos*/
	private static void deleteOldEventImg(Context context, ArrayList<ListEventDetail> listEvent) {
		ApplicationState appState = ((ApplicationState)context);
		List<File> files = getListFiles(new File(appState.getOutputFile() + File.separator + "Events" + File.separator));

		for (File file : files) {
			// Strips the four-character ".png" suffix, so "42.png" gives 42; a name that is not an
			// integer makes parseInt throw NumberFormatException out of this method and out of
			// checkEventsImg.
			int fileProdID = Integer.parseInt(file.getName().substring(0, file.getName().length()-4));
			boolean exist = false;
			for (ListEventDetail event : listEvent) {
				if (event.getEventID() == fileProdID){
					exist = true;
					break;
				}
			}
			if (!exist){
				file.delete();
			}
		}
	}
	
	/**Indica si existen todas las imagenes que se necesitan en la lista de eventos*/
	public static boolean existAllEventImg(Context context, ArrayList<ListEventDetail> listEvent){
		// Stays true when the event list is empty, because no entry can turn it false.
		boolean exist = true;
		ApplicationState appState = ((ApplicationState)context);
		List<File> files = getListFiles(new File(appState.getOutputFile() + File.separator + "Events" + File.separator));
		//Guarda en un arreglo los IDs de eventos en la carpeta
		int[] imgIDs = new int[files.size()];
		HashMap<Integer, Boolean> hashMap = new HashMap<Integer, Boolean>();

		for (File file : files) {
			int prodID = Integer.parseInt(file.getName().substring(0, file.getName().length()-4));
			// indexOf gives this file's position in the list, so imgIDs holds the parsed IDs in
			// folder-listing order.
			imgIDs[files.indexOf(file)] = prodID;
		}
		//Recorre la lista de eventos y los ubica en un hashMap con un estado en falso
		for (ListEventDetail event : listEvent) {
			// Each event starts as false and is set true only if its ID matches a file; events
			// with the same ID share one map entry.
			hashMap.put(event.getEventID(), false);
			for (int i : imgIDs) {
				if (event.getEventID() == i){
					hashMap.put(event.getEventID(), true);
					break;
				}
			}
		}
		//Recorre el hashMap y valida los estados de cada evento
		for(Map.Entry<Integer, Boolean> entry : hashMap.entrySet()) {
			if (!entry.getValue()){
				exist = false;
				break;
			}
		}
		return exist;
	}
	
	/**Obtiene las imagenes .png de la carpeta*/
	private static List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        // listFiles returns null when the folder does not exist or cannot be read, which yields an
        // empty list.
        File[] files = parentDir.listFiles();
        if (files != null){
	        for (File file : files) {
	            // The suffix test is case-sensitive, so a file ending in ".PNG" is neither counted
	            // nor deleted.
	            if (file.getName().endsWith(".png")) {
	                inFiles.add(file);
	            }
	        }
        }
        return inFiles;
	}
	
	public static Bitmap getEventImg(int eventID, Context context) {

		ApplicationState appState = ((ApplicationState)context);
		File imgFile = new  File(appState.getOutputFile() + File.separator + "Events" + File.separator + eventID + ".png");
	    // Returns null when the file is missing; decodeFile also returns null for a file it cannot
	    // decode.
	    if(imgFile.exists()){

	        return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	    }
		return null;
	}
}
