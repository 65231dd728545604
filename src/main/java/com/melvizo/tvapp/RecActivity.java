/*
 * Lists the entries of the streambox/recordings folder on external storage. When one is selected,
 * it shows that entry's thumbnail, the size of its video file in megabytes and that file's
 * last-modified date. Each entry is treated as a folder holding a .jpg thumbnail and a .mkv
 * recording, and the names array built in onCreate maps list positions to those folders.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.uplay.v3.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecActivity extends Activity {
	ListView recordingList;
	TextView fileSizeView;
	TextView fileDateView;
	ImageView thumbView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec);
        
        recordingList = findViewById(R.id.listView);
        
        thumbView = findViewById(R.id.imgThumb);
        fileSizeView = findViewById(R.id.txtFileSize);
        fileDateView = findViewById(R.id.txtFileDate);
        TextView durView = findViewById(R.id.txtFileDuration);
        
        

        File dir = new File(Environment.getExternalStorageDirectory() +
                File.separator + "streambox/recordings");
        File[] dirs = dir.listFiles();
        // the recordings folder may not exist yet
        if (dirs == null) {
            dirs = new File[0];
        }

        // The adapter shows the bare file names, in the order listFiles returned them.
        int dirsLength = dirs.length;
        String[] dirManagementFileNamesArray = new String[dirsLength];

        for(int i = 0; i < dirsLength; i++){
            File file = dirs[i];
            dirManagementFileNamesArray[i] = file.getName();
        }
        
        // Captured by the selection listener to turn a list position back into a folder name.
        final String[] names = dirManagementFileNamesArray;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_recording, names);
        recordingList.setAdapter(adapter);
        recordingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }       
        });
        recordingList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// These defaults cover entries that are not folders or lack the files: size 0, an
				// empty date and no image.
				long fileSize = 0;
				String fileDate = "";
				String bgImage = "";
				String dirName = Environment.getExternalStorageDirectory() +
		                File.separator + "streambox/recordings/"+ names[position];
				File rootDir = new File(dirName);
				if(rootDir.isDirectory() == true){
					String[] children = rootDir.list();
					// With several .jpg or .mkv files, the last one listed wins.
					for (int i = 0; i < children.length; i++) {
						if(children[i].endsWith(".jpg"))
							bgImage = children[i];
						if(children[i].endsWith(".mkv")) {
							String vidName = Environment.getExternalStorageDirectory() +
									File.separator + "streambox/recordings/" + names[position] + "/" +children[i];
							File videoFile = new File(vidName);
							// Whole megabytes, rounded down: 1,572,864,000 bytes / 1024 / 1024 =
							// 1500.
							fileSize = videoFile.length() / 1024 / 1024;
							Date lastModDate = new Date(videoFile.lastModified());
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
							fileDate = sdf.format(lastModDate);
						}
					}
				}
				// With no .jpg found, the path ends in the folder separator, decodeFile returns
				// null, and setImageBitmap(null) clears the previous thumbnail.
				Bitmap myBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() +
		                File.separator + "streambox/recordings/"+ names[position] + "/" + bgImage);
				thumbView.setImageBitmap(myBitmap);
				fileSizeView.setText(String.valueOf(fileSize)+"MB");
				fileDateView.setText(String.valueOf(fileDate));
				}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}       
		});
		

	}

}
