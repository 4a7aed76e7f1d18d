/*
 * Lists diary entries and switches between the user's own entries and public entries with two tab
 * buttons. Each switch closes any earlier dialog, shows a progress dialog, marks the chosen tab
 * and starts a background task. That task's result becomes both the adapter's data and the list
 * kept for that tab. isPublic records the current tab, so onResume reloads it and item clicks
 * index the matching list. The compose button is shown only when a user is logged in.
 */
package com.jalbelia.deerdiary;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelia.deerdiary.types.DiaryListEntry;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Diary extends ListActivity {
	
	private ArrayList<DiaryListEntry> myEntries;
	private ArrayList<DiaryListEntry> publicEntries;
	private ProgressDialog pd;
	private boolean isPublic=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary);
		
		// These local buttons shadow the fields of the same name; the fields hold downloaded entry
		// lists, not views.
		Button myEntries=(Button)findViewById(R.id.buttonMine);
		Button publicEntries=(Button)findViewById(R.id.buttonPublic);
		Button compose=(Button)findViewById(R.id.buttonNewDiaryEntry);
		
		if(!Profile.isUserLoggedIn()){
			compose.setVisibility(View.GONE);
		} else{
			compose.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent i=new Intent(Diary.this,DiaryEntryEditor.class);
					// A null entry extra is passed, so the editor gets no existing entry to fill
					// in.
					i.putExtra("entry", (Serializable)null);
					Diary.this.startActivity(i);
				}
				
			});
		}
		
		myEntries.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DownloadPrivateEntries();
			}
		});
		
		publicEntries.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DownloadPublicEntries();
			}
		});
		
		// Nothing is loaded here; onResume runs after onCreate and, with this flag false, fetches
		// the user's own entries first.
		isPublic=false;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// A download that ends after this finds its dialog already gone, and cancelling it does nothing.
		if(pd!=null)
			pd.dismiss();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Because the list is fetched on every resume, coming back from the editor or an entry
		// screen shows a fresh copy of the current tab.
		if(isPublic)
			DownloadPublicEntries();
		else
			DownloadPrivateEntries();
	}
	
	private void DownloadPublicEntries(){
		// A dialog still showing from an earlier request is closed here, because pd is about to
		// point at a new one.
		if(pd!=null)
			pd.cancel();
		pd=ProgressDialog.show(Diary.this, null, getString(R.string.please_wait));
		
		Button myEntries=(Button)findViewById(R.id.buttonMine);
		Button publicEntries=(Button)findViewById(R.id.buttonPublic);
		
		myEntries.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.my_entries));
		publicEntries.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.other_entries_selected));
		
		new DownloadPublicEntriesTask().execute();
		// The flag changes as soon as the task starts, so a resume or list click before the
		// download ends already treats the public tab as current.
		isPublic=true;
	}
	
	private void DownloadPrivateEntries(){
		if(pd!=null)
			pd.cancel();
		pd=ProgressDialog.show(Diary.this, null, getString(R.string.please_wait));
		
		Button myEntries=(Button)findViewById(R.id.buttonMine);
		Button publicEntries=(Button)findViewById(R.id.buttonPublic);
		myEntries.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.my_entries_selected));
		publicEntries.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.other_entries));
		
		// The user id travels as the task's single Integer argument and is read back as userId[0].
		new DownloadMyEntriesTask().execute(Profile.getUserInfo().getUserId());
		isPublic=false;
		
	}
	
	private class DownloadMyEntriesTask extends AsyncTask<Integer,Void,ArrayList<DiaryListEntry>>{
		protected ArrayList<DiaryListEntry> doInBackground(Integer... userId){
			return DiaryListEntry.getUserEntriesFromWebService(Diary.this, userId[0]);
		}
		
		protected void onPostExecute(ArrayList<DiaryListEntry> result){
			myEntries=result;
			setListAdapter(new DiaryListEntryAdapter(Diary.this,R.layout.diary_entry_row,myEntries));
			pd.cancel();
			// An id of 0 is taken to mean no one is logged in, so that case shows the login prompt
			// instead of the no-entries message.
			if(Profile.getUserInfo().getUserId()==0){
				Toast.makeText(getApplicationContext(),getString(R.string.please_login),Toast.LENGTH_LONG).show();
			} else if(myEntries.size()==0){
				Toast.makeText(getApplicationContext(),getString(R.string.no_entries),Toast.LENGTH_LONG).show();
			}
		}
	}

	private class DownloadPublicEntriesTask extends AsyncTask<Void,Void,ArrayList<DiaryListEntry>>{
		protected ArrayList<DiaryListEntry> doInBackground(Void... nothing){
			return DiaryListEntry.getPublicEntriesFromWebService(Diary.this);
		}
		
		protected void onPostExecute(ArrayList<DiaryListEntry> result){
			publicEntries=result;
			setListAdapter(new DiaryListEntryAdapter(Diary.this,R.layout.diary_entry_row,publicEntries));
			pd.cancel();
			
			if(publicEntries.size()==0){
				Toast.makeText(getApplicationContext(),getString(R.string.no_entries),Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id){
		// position indexes the same list the adapter received in onPostExecute, so the tapped row
		// and the entry sent match.
		DiaryListEntry entry=(isPublic)?publicEntries.get(position):myEntries.get(position);
		Intent i=new Intent(this,DiaryEntry.class);
		i.putExtra("entry", entry);
		startActivity(i);
		
	}
	
	
	private class DiaryListEntryAdapter extends ArrayAdapter<DiaryListEntry>{
		private ArrayList<DiaryListEntry> items;
		
		public DiaryListEntryAdapter(Context context, int textViewResourceId, ArrayList<DiaryListEntry> items){
			super(context,textViewResourceId,items);
			this.items=items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// A recycled row is reused and its text is overwritten below. A new row is inflated
			// with no parent, and the list attaches it itself.
			View v=convertView;
			if(v==null){
				LayoutInflater vi=(LayoutInflater)Diary.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v=vi.inflate(R.layout.diary_entry_row,null);
			}
			DiaryListEntry e=items.get(position);
			if(e!=null){
				TextView td=(TextView)v.findViewById(R.id.textDayOfMonth);
				TextView bd=(TextView)v.findViewById(R.id.textMonth);
				TextView tt=(TextView)v.findViewById(R.id.textSummary);
				TextView bt=(TextView)v.findViewById(R.id.textTime);
				TextView tp=(TextView)v.findViewById(R.id.textPhoto);
				
				// One formatter is reused in order: first the full date and time, then
				// applyPattern switches it to the two-digit day, then to the short month name in
				// upper case. Moving applyPattern earlier would change the time text.
				SimpleDateFormat dateFormat=new SimpleDateFormat("MM/dd/yyyy hh:mm a");
				
				if(tt!=null)
					tt.setText(e.getSummary());
				if(bt!=null)
					bt.setText(dateFormat.format(e.getDate()));
				if(td!=null){
					dateFormat.applyPattern("dd");
					td.setText(dateFormat.format(e.getDate()));
				}
				if(bd!=null){
					dateFormat.applyPattern("MMM");
					bd.setText(dateFormat.format(e.getDate()).toUpperCase());
				}
				if(tp!=null){
					// count only non-blank image entries
					int c=0;
					String[] images=e.getImages();
					for(int i=0;i<images.length;i++){
						Log.i("DIARY",Integer.toString(e.getEntryId())+" "+images[i]);
						if(!images[i].trim().equals(""))
							c++;
					}
					tp.setText(Integer.toString(c)+((c>1)?" Pictures":" Picture"));
				}
			}
			
			return v;
		}
	}
}
