/*
 * Shows the poems one at a time with previous, next and random buttons, two buttons that open
 * store pages, a banner ad and a one-time interstitial ad. onCreate must prepare the database
 * through DBAdapter before anything is read: it copies the file if needed, opens it, reads the
 * poem count and shows poem 1. At most once per calendar day, when a connection is available, a
 * background thread downloads the poems beyond the current count. It stores them through a
 * separate DBAdapter, updates the count and records the day in shared preferences. The click
 * listener keeps the current position in id between 1 and numeroPoemas, and each lookup reopens
 * and closes the shared adapter.
 */
package com.ixtarel.poemasdeamor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoemasMain extends Activity {
	
	private InterstitialAd interstitial;
	/**
	 * Together with readedChaptersCounter, this limits the interstitial to one showing per
	 * activity instance, and only after ten poems have been displayed.
	 */
	private boolean interstitialWasDisplayed;
	private int readedChaptersCounter;
	
	/**
	 * Shared by onCreate and every button press; each lookup opens this adapter and closes it
	 * again.
	 */
	DBAdapter db = new DBAdapter(this);
	
	/**
	 * Position used by the previous and next buttons; it starts at 1 to match the poem that
	 * onCreate shows first.
	 */
	int id = 1;
	/**
	 * Starting value only: onCreate replaces it with the database's count, and the download thread
	 * replaces it again afterwards.
	 */
	int numeroPoemas = 86;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        

        
		Button getButton = findViewById(R.id.genRan);
		Button getAntButton = findViewById(R.id.genAnt);
		Button getSigButton = findViewById(R.id.genSig);	
		
		ImageButton frasesButton = findViewById(R.id.Frases);
		ImageButton piroposButton = findViewById(R.id.Piropos);
		
		 //set text not to be editable
		  final EditText interese = findViewById(R.id.Interese);
		  // A null key listener blocks keyboard input while the text is still shown.
		  interese.setKeyListener(null);
		//frases button
		  frasesButton.setOnClickListener(new View.OnClickListener() {
          	
			 @Override
			 public void onClick(View v) {
				
				 Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.ixtarel.frasesdeamor"));
					startActivity(i);
              }
               
          });	
		  
			//piropos button
		  piroposButton.setOnClickListener(new View.OnClickListener() {
          	
			 @Override
			 public void onClick(View v) {
				
				 Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.ixtarel.piropos"));
					startActivity(i);
              }
               
          }); 
		 
		// Look up the AdView as a resource and load a request.
		    AdView adView = this.findViewById(R.id.adView);
		    AdRequest re = new AdRequest.Builder().build();
		    adView.loadAd(re);
		    
		    // Create the interstitial.
		    interstitial = new InterstitialAd(this);
		    interstitial.setAdUnitId(getString(R.string.interstitialAdUnitID));
		    interstitialWasDisplayed = false;
		    // Reset together with the flag, so a new activity starts counting poems from zero.
		    readedChaptersCounter = 0;
		    // Create ad request.
		    AdRequest adRequest = new AdRequest.Builder().build();

		    // Begin loading your interstitial.
		    interstitial.loadAd(adRequest);
		    
		  //add listener
			getButton.setOnClickListener(mAddListener);
			getAntButton.setOnClickListener(mAddListener);
			getSigButton.setOnClickListener(mAddListener);
		  //set text not to be editable
		    final EditText LoveQuote = findViewById(R.id.LoveQuote);
			LoveQuote.setKeyListener(null);
			

									
			////////DATABASE STUFF STARTS HERE/////////
			 		       
	       //create empty database
	       try 
	       {
	      	   // Must run before openDataBase so that the file exists; it also sets the directory
	      	   // that openDataBase reads from.
	      	   db.createDataBase();
			} 
	   	   catch (IOException ioe) {

	      	   // An Error here stops onCreate before any view shows a poem.
	      	   throw new Error("Unable to create database");

	       }
	       catch (IllegalArgumentException ioe)
	       {
	      	   // These two exceptions are only printed, and startup goes on to open the database.
	      	   ioe.printStackTrace();
	       }
	       catch (IllegalAccessException ioe)
	       {
	    	   ioe.printStackTrace();
	       }
	       
			//open it
	       try 
	       {
				db.openDataBase();
			}
	       catch(SQLException sqle)
		   {
				throw sqle;
			}		

		   // Counts the poems with non-null text; the next button stops at this value, and it is
		   // also sent as the starting point for the download.
		   numeroPoemas = db.getQuoteCount();

		   
					//load it
			try
			{
				LoveQuote.setText(db.getEntry(1));
				
			     final Context context = getApplicationContext();


			    final SharedPreferences prefs = context.getSharedPreferences("com.ixtarel.poemasdeamor", Context.MODE_PRIVATE);
			    
				final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
			   	// The fallback date lies far in the past, so a first launch with no stored date
			   	// passes the once-a-day check.
			   	Date defDate = dateFormat.parse("01/01/1980");
			    
				String dateString = prefs.getString("LastPoemCheck", dateFormat.format(defDate));
				//convert string to date
				 Date LastPoemCheck = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).parse(dateString);
				 // Clearing the time of day means a check stored earlier today parses to the same
				 // midnight value and compares equal, so the download is skipped until the next
				 // calendar day.
				 final Date today = PoemasMain.getZeroTimeDate(new Date());
				 
			 if(CheckNetwork.isInternetAvailable(this))
			 {
				 //if today and the date is bigger then Do the check on the internet.
				 if(today.compareTo(LastPoemCheck) > 0)
				 {

					 //let's try populate with a thread
					 Thread populateThread = new Thread(new Runnable()
					 {
						 @Override
						 public void run()
						 {
							 JSONParser jParser = new JSONParser();

							 // Fetch the poems added after the ones already stored
							 JSONArray json = jParser
					    			.getJSONFromUrl("http://poems.example/poemas-content-manager/index.php/home/getPoemasFrom?id="+numeroPoemas);

							 	// A null result leaves the stored date untouched, so the download
							 	// is tried again on the next launch.
							 	if(json != null)
								{
									// its own connection: taps open and close the screen's
									DBAdapter syncDb = new DBAdapter(PoemasMain.this);
									// openDataBase reads the static path that createDataBase
									// already set on the screen's own adapter.
									syncDb.openDataBase();

							 		//json.length() gives me the number of objects in the array.
							 		for(int i = 0; i < json.length(); i++)
									{

										// Retrieve JSON Objects
										try {
											// A malformed entry is skipped by the catch, and the
											// remaining entries are still inserted.
											JSONObject obj = json.getJSONObject(i);

											String autor=obj.getString("autor");
											String poem=obj.getString("poema");

											//add it to the db.
											syncDb.insertEntry(autor,poem);

										} catch (JSONException e) {
											e.printStackTrace();
										}


									}

									// The COUNT(*) taken after the inserts becomes the new limit
									// for the next button; this field is written from the
									// background thread.
									numeroPoemas = syncDb.getEntryCount();
									syncDb.close();

									//update the datatime in pref.
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("LastPoemCheck", dateFormat.format(today));
									// commit writes synchronously, here on the background thread.
									editor.commit();
									
									
									final int duration = Toast.LENGTH_LONG;

									// toasts must be shown from the UI thread
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											Toast toast2 = Toast.makeText(context, "¡Enhorabuena, se han agregado nuevos poemas!", duration); //toast de update
											toast2.show();
										}
									});
								}

							 }
					 });

					 //start thread
					 populateThread.start();
				 }

			 }

			}
			catch(Exception e)
			{
				// Any startup failure after the open, such as an unparsable stored date or a
				// failed query, is shown as a toast instead of ending onCreate.
				Context context = getApplicationContext();
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(context, e.toString(), duration);
				toast.show();
				
				Log.v("Startup Error: ", e.toString());
				
			}
			 
									////////DATABASE STUFF ENDS HERE/////////
												
		}
	

	private View.OnClickListener mAddListener = new View.OnClickListener() 
	{
	      @Override
	      public void onClick(View v) 
	      {
	    	 
	    	  switch (v.getId()) {
	          // id is decremented first; from 1 it becomes 0, so the else branch shows the toast
	          // and puts it back to 1.
	          case R.id.genAnt:
	            
	            {
	            	//get this poem id
	            	    id--; 
	            	
	                //move to the previous one.
	                 if(id > 0)
	                 {
	                	 getTheQuote(id);
	                 }
	                 else
	                 {
	                 toastit("Has llegado al primer poema");
	                 id = 1;
	                 }
	                 
	               break;
	            }
	                 
	            case R.id.genRan:
	            
	            {
	                //Open DataBase
	            	db.openDataBase();
	    		
	            	//build quotes.
	        		
	        		try
	        		{
	        			//get a random entry id.
	        			Random r = new Random();
	        		    // This local id shadows the field, so a random pick does not move the
	        		    // position used by the previous and next buttons.
	        		    int id = r.nextInt(db.getQuoteCount()) + 1;
	            		
	        		    getTheQuote(id);
	        		}

	        		catch(Exception e)
	        		{
	        			CharSequence text = e.toString();
	        			toastit(text);
	        			
	        			
	        		}
	        		
	        		
	        	   //Close Quote Database
	        	        db.close();
	                 
	               break;
	            }
	            case R.id.genSig:
	            
	            {
	            
	            //move to the next one.
	            	id++;
	             // With 86 poems, pressing next at 86 makes id 87, which fails this test, so the
	             // toast shows and id returns to 86.
	             if(id < numeroPoemas+1)
	                 {
	                 getTheQuote(id);
	                 }
	                 else
	                 {
	                	 //send toast
	                 toastit("Has llegado al último poema");
	                 id = numeroPoemas;
	                 }	                 
	                 
	               break;
	            }
	    	  }
	    	  }
	      
	      // Takes the id as a parameter, so the random button can show a poem without changing the
	      // field id.
	      public void getTheQuote(int id)

	       {
	    	 //find the quote view
	          TextView LoveQuote = findViewById(R.id.LoveQuote);
	          
	          //open db
	          db.openDataBase();
	        
	          //build quotes.
			  try
			  {
				  // set in the text box
                  LoveQuote.setText(db.getEntry(id));
                 
         		// Counts every successful display, whichever button caused it.
         		readedChaptersCounter++;

         		// Show the ad once, when it's loaded and enough poems were read.
         		if (!interstitialWasDisplayed)
         		{
         			// If the ad has not loaded by the tenth poem, this check repeats on each later
         			// poem until the ad is ready.
         			if (interstitial.isLoaded() && readedChaptersCounter >= 10)
                     {
                       interstitial.show();
         			  interstitialWasDisplayed = true;
                     }
         		}
	          }
			  catch(Exception e)
	          {
				  // A failed lookup shows the exception text first and then the id that was
				  // requested.
				  CharSequence text = e.toString();
        			toastit(text);
       			
        			
                //show the failing id
        			toastit(Integer.toString(id));
				  
	         }
			  
			//close db
		        db.close();
	         }
	      
	    public void toastit(CharSequence theText)
	    {
	    	 Context context = getApplicationContext();
	    	 int duration = Toast.LENGTH_LONG;

	    	 Toast toast = Toast.makeText(context, theText, duration);
	    	 toast.show();
	    }
	 };
	    
	      /**
	       * Keeps the calendar day but sets hour, minute, second and millisecond to zero in the
	       * default time zone; for example, 15:42:10.500 becomes 00:00:00.000 on the same day.
	       */
	      public static Date getZeroTimeDate(Date fecha) 
	      {
	    	  Calendar calendar = Calendar.getInstance();
	    	  
	    	  calendar.setTime( fecha );
	    	  calendar.set( Calendar.HOUR_OF_DAY, 0 );
	    	  calendar.set( Calendar.MINUTE, 0 );
	    	  calendar.set( Calendar.SECOND, 0 );
	    	  calendar.set( Calendar.MILLISECOND, 0 );
	    	  return calendar.getTime();
	    	}  
}
