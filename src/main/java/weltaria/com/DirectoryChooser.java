/*
 * Directory picker: takes a starting path in the PATH extra, lists subdirectories of the current
 * directory, lets the user go down by tapping, go up, or create a subdirectory, and returns the
 * current path as DIR with RESULT_OK. selectedPath is the only navigation state; changeDirectory
 * rewrites it and refills folderList, which the adapter displays.
 */
package weltaria.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class DirectoryChooser extends Activity {

    private ListView mListDirectories;
    private ArrayAdapter<String> mListDirectoriesAdapter;
    /**
     * Holds bare directory names, not full paths; a tap joins the name onto selectedPath.
     */
    private ArrayList<String> folderList;
    private String selectedPath;
    private Button mBtnConfirm, mBtnCancel;
    private ImageButton mBtnNavUp, mBtnNewFolder;
    private TextView mTxtvSelectedFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.dir_chooser);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        findViewById(R.id.title_add).setVisibility(View.INVISIBLE);
        findViewById(R.id.title_delete).setVisibility(View.INVISIBLE);
        findViewById(R.id.title_save).setVisibility(View.INVISIBLE);
        ((TextView)(findViewById(R.id.title_subject))).setText("Choose Directory");

        // Requires the launching intent to carry extras; the PATH value seeds navigation.
        selectedPath = getIntent().getExtras().getString("PATH");

        mBtnConfirm = (Button) findViewById(R.id.btnConfirm);
        mBtnCancel  = (Button) findViewById(R.id.btnCancel);
        mBtnNavUp   = (ImageButton) findViewById(R.id.btnNavUp);
        mBtnNewFolder = (ImageButton) findViewById(R.id.btnNewFolder);
        mTxtvSelectedFolder = (TextView) findViewById(R.id.txtvSelectedFolder);
        mListDirectories = (ListView) findViewById(R.id.dir_list);

        folderList = new ArrayList<String>();

        mListDirectoriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, folderList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                return view;
            }
        };

        mListDirectories.setAdapter(mListDirectoriesAdapter);

        mBtnConfirm.setOnClickListener(new View.OnClickListener() {              
            public void onClick(View v) {
                returnSelectedFolder();
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        mListDirectories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a position outside the current list before descending.
                if(position >= 0 && position < folderList.size())
                    changeDirectory(selectedPath +"/"+ folderList.get(position));
            }
        });

        mBtnNavUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(selectedPath!=null){
                    // At the filesystem root getParentFile is null and the button does nothing.
                    File parent = new File(selectedPath).getParentFile();
                    if (parent!=null)
                        changeDirectory(parent.getAbsolutePath());
                }
            }
        });

        mBtnNewFolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(selectedPath!=null){
                    AlertDialog.Builder alert = new AlertDialog.Builder(DirectoryChooser.this);

                    alert.setTitle(getString(R.string.cfg_lbl_folder_name));
                    final EditText input = new EditText(DirectoryChooser.this);
                    alert.setView(input);

                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String folderName = input.getText().toString();
                            // The new directory is made under the current one; the mkdir result is
                            // ignored, and the list is reloaded either way, so a failed create
                            // just shows no new entry.
                            File newDirName = new File(selectedPath+"/"+folderName);
                            newDirName.mkdir();
                            changeDirectory(selectedPath);
                        }
                    });
                    alert.show();
                }
            }
        });

        File selectedFile = new File(selectedPath);
        // Starts at the parent of the given path, so the given folder shows as an entry:
        // "/sdcard/DCIM/Camera" lists "/sdcard/DCIM", which includes "Camera".
        changeDirectory(selectedFile.getParent());
    }


    private void changeDirectory(String filePath)
    {
        // selectedPath changes even if the directory cannot be listed, and Confirm returns it as
        // is.
        selectedPath = filePath;
        File file = new File(filePath);
        mTxtvSelectedFolder.setText(filePath);
        folderList.clear();

        // listFiles returns null when the path is not a readable directory, leaving the list
        // empty; plain files are filtered out below.
        File[] contents=file.listFiles();
        if (contents != null)
            for (File f : contents) 
                if(f.isDirectory())
                    folderList.add(f.getName());
        
        mListDirectoriesAdapter.notifyDataSetChanged();
    }

    private void returnSelectedFolder()
    {
        Intent resultData = new Intent();
        // With no selected path the result is still RESULT_OK, just without a DIR extra.
        if(selectedPath!=null)
            resultData.putExtra("DIR", selectedPath);

        setResult(RESULT_OK,resultData);
        finish();
    }
}
