/*
 * Main screen: lists the user's folder records and, on a tap, hands the chosen record to
 * CameraInterface, which opens the camera and watches the media store so new shots are routed to
 * that folder. The folderList created here is shared by reference with FolderInterface and
 * ListViewAdapter, so FolderInterface changes it in place and this activity calls
 * notifyDataSetChanged after every change. Adding and editing go through FolderConfig via
 * startActivityForResult, and the outcome comes back in onActivityResult, where the result code (1
 * to 4) picks the action. A launch from the widget can carry a folder name that starts the camera
 * right away.
 */
package weltaria.com;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class WeltaRia extends Activity {
    private Activity parentActivity;
    private ListView folderListView;
    private FolderInterface folderInterface;
    private CameraInterface cameraInterface;
    private Debug debugManager;
    /**
     * One list instance is shared by folderInterface and m_adapter; assigning a new list here
     * would leave them holding the old one.
     */
    private ArrayList<FolderRecord> folderList = null;
    private ListViewAdapter m_adapter;
    private SharedPreferences preference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Custom title must be requested before setContentView, otherwise the platform throws when
        // the feature is requested.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        // The title layout is shared with other screens; here only the add button stays visible.
        findViewById(R.id.title_save).setVisibility(View.INVISIBLE);
        findViewById(R.id.title_delete).setVisibility(View.INVISIBLE);

        parentActivity = this;

        folderListView = (ListView)findViewById(android.R.id.list);
        preference = PreferenceManager.getDefaultSharedPreferences(this);
        folderList = new ArrayList<FolderRecord>();

        debugManager = new Debug("WeltaRia", this);
        // Built before cameraInterface because the camera side needs it to process captured media.
        folderInterface = new FolderInterface(parentActivity, folderList, preference);
        cameraInterface = new CameraInterface(parentActivity, folderInterface);

        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Starts from the tapped position, then switches to the index of the last record
                // whose Name equals the adapter item at that position, if any.
                int folderNum = position;
                for (int i=0; i<folderList.size(); i++){
                    if (folderList.get(i).Name.equals(folderListView.getItemAtPosition(position))){
                        folderNum = i;
                    }
                }
                cameraInterface.startCamera(folderList.get(folderNum));
            }
        });

        ImageButton addFolderBtn = (ImageButton)findViewById(R.id.title_add);
        addFolderBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addNewFolder();
            }
        });

        // The adapter renders the same folderList, so index i in the list is row i on screen.
        m_adapter = new ListViewAdapter(parentActivity, R.layout.row, folderList, this);
        folderListView.setAdapter(m_adapter);

        // Long-press opens the menu built in onCreateContextMenu; its selection arrives in
        // onContextItemSelected with the row position.
        registerForContextMenu(folderListView);

        //start camera if intent from widget exist
        intentFromWidget();

        // Look up the AdView as a resource and load a request.
        AdView mAdView = (AdView) this.findViewById(R.id.adView);
        // The emulator and the listed test device receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .addTestDevice("TEST_DEVICE_ID")  // An example device ID
        .build();
        mAdView.loadAd(adRequest);
    }

    public boolean onCreateOptionsMenu(Menu menu){
        menu.add(0, OPTION_FORCE_DETECT, 0, getString(R.string.menu_detect_folders)).setIcon(android.R.drawable.ic_menu_search);
        menu.add(0, OPTION_ADD_FOLDER, 0, getString(R.string.menu_add_folder)).setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, OPTION_PREFERENCES, 0, getString(R.string.menu_preferences)).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, OPTION_EXIT, 0, getString(R.string.menu_exit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    /**
     * Item IDs used both when building the options menu and when dispatching a selection; they
     * must stay distinct from the context menu IDs (11 to 14).
     */
    private static final int OPTION_PREFERENCES = 0;
    private static final int OPTION_EXIT = 1;
    private static final int OPTION_ADD_FOLDER = 2;
    private static final int OPTION_FORCE_DETECT = 3;

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
        case OPTION_PREFERENCES:
            Intent settingsActivity = new Intent(parentActivity, Preferences.class);
            startActivity(settingsActivity);
            break;
        case OPTION_EXIT:
            finish();
            break;
        case OPTION_ADD_FOLDER:
            addNewFolder();
            break;
        case OPTION_FORCE_DETECT:
            // Re-runs folder detection in FolderInterface, then redraws because the shared list
            // may have changed.
            folderInterface.incDetectCurrentFolders();
            m_adapter.notifyDataSetChanged();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatch is on resultCode, not requestCode: FolderConfig encodes the action in its
        // result code. The camera, started with request 999, returns RESULT_OK (-1) or
        // RESULT_CANCELED (0), which match no case, so only the cleanup after the switch runs.
        switch(resultCode) {
        case 1: //new folder is being created
            String Name = data.getStringExtra("NAME");
            String Path = data.getStringExtra("PATH");
            String Icon = data.getStringExtra("ICON");

            debugManager.Log("Return from config, new folder: "+Name+" "+Path+" "+Icon);

            folderInterface.addNewFolder(Name, Path, Icon);
            m_adapter.notifyDataSetChanged();

            break;
        case 2: //modify current folder
            String prevName1 = data.getStringExtra("PREV_NAME");
            String Name1 = data.getStringExtra("NAME");
            String Path1 = data.getStringExtra("PATH");
            String Icon1 = data.getStringExtra("ICON");

            debugManager.Log("Return from config, change folder: "+prevName1+" "+Name1+" "+Path1+" "+Icon1);

            // The record is found by its previous name because the name itself may have just
            // changed; a negative index means no match, and the case is abandoned.
            int folderNum1 = folderInterface.getFolderIndexByName(prevName1);
            if (folderNum1 < 0) {
                debugManager.Log(" Can't find prev folder name, do nothing");
                break;
            }

            // The record is changed in place through FolderInterface, so the shared list and
            // adapter see the new values after notifyDataSetChanged.
            folderInterface.setFolderName(folderList.get(folderNum1), Name1);
            folderInterface.setFolderIcon(folderList.get(folderNum1), Icon1);
            folderInterface.setFolderPath(folderList.get(folderNum1), Path1);

            m_adapter.notifyDataSetChanged();

            break;
        case 3: //remove current folder from list
            String prevName2 = data.getStringExtra("PREV_NAME");
            String Name2 = data.getStringExtra("NAME");
            String Path2 = data.getStringExtra("PATH");
            String Icon2 = data.getStringExtra("ICON");

            debugManager.Log("Return from config, remove folder: "+prevName2+" "+Name2+" "+Path2+" "+Icon2);

            int folderNum2 = folderInterface.getFolderIndexByName(prevName2);
            if (folderNum2 < 0) {
                debugManager.Log(" Can't find prev folder name, do nothing");
                break;
            }

            // Case 3 uses removeFolder and case 4 uses deleteFolder; both take the index found by
            // previous name.
            folderInterface.removeFolder(folderNum2);
            m_adapter.notifyDataSetChanged();

            break;
        case 4: //delete folder
            String prevName3 = data.getStringExtra("PREV_NAME");
            String Name3 = data.getStringExtra("NAME");
            String Path3 = data.getStringExtra("PATH");
            String Icon3 = data.getStringExtra("ICON");

            debugManager.Log("Return from config, delete folder: "+prevName3+" "+Name3+" "+Path3+" "+Icon3);

            int folderNum3 = folderInterface.getFolderIndexByName(prevName3);
            if (folderNum3 < 0) {
                debugManager.Log(" Can't find prev folder name, do nothing");
                break;
            }

            folderInterface.deleteFolder(folderNum3);

            m_adapter.notifyDataSetChanged();
            break;
        }

        //on any returning activity, stop watching the media store and clean up moved media
        cameraInterface.unregisterMediaObserver();
        folderInterface.deleteMovedMedia();
    }

    //LISTVIEW CONTEXT MENU
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(getString(R.string.ctxmenu_folder_opt));
        menu.add(0, OPT_FIRST,    0, getString(R.string.ctxmenu_move_top));
        menu.add(0, OPT_LAST,     0, getString(R.string.ctxmenu_move_bot));
        menu.add(0, OPT_REMOVE,   0, getString(R.string.ctxmenu_remove_folder));
        menu.add(0, OPT_SORT,     0, getString(R.string.ctxmenu_sort_folder));
    }

    /**
     * Context menu IDs; 11 to 14 keep them apart from the options menu IDs 0 to 3.
     */
    private static final int OPT_FIRST = 11;
    private static final int OPT_LAST = 12;
    private static final int OPT_REMOVE = 13;
    private static final int OPT_SORT = 14;

    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the long-pressed row, used directly as the index into folderList.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch(item.getItemId()){
        case OPT_FIRST:
            folderInterface.moveToTop(info.position);
            m_adapter.notifyDataSetChanged();
            break;
        case OPT_LAST:
            folderInterface.moveToBottom(info.position);
            m_adapter.notifyDataSetChanged();
            break;
        case OPT_REMOVE:
            folderInterface.removeFolder(info.position);
            m_adapter.notifyDataSetChanged();
            break;
        case OPT_SORT:
            folderInterface.sortFolders();
            m_adapter.notifyDataSetChanged();
            break;
        }

        return true;
    }

    private void addNewFolder(){
        debugManager.Log("Add new folder:");

        // FolderConfig is prefilled with a default name, the default media path and the existing
        // folder names; a new folder comes back as result code 1.
        Intent intent = new Intent(parentActivity, FolderConfig.class);
        intent.putExtra("NAME", "New Folder");
        intent.putExtra("PATH", folderInterface.getDefaultMediaPath());
        intent.putExtra("ICON", "icon_path");

        intent.putExtra("NAMES", folderInterface.getFolderNames());

        // parentActivity is this activity, so the result is delivered to onActivityResult above.
        parentActivity.startActivityForResult(intent, 0);
    }

    private void intentFromWidget(){
        // The widget puts the folder name in the launch intent; had_one marks that it was already
        // acted on.
        String folderName = getIntent().getStringExtra(WidgetProvider.EXTRA_WORD);
        Boolean hadOne = getIntent().getBooleanExtra("had_one", false);

        // No name, an empty name, or a name already handled means a normal launch with no camera
        // start.
        if (folderName == null || folderName.isEmpty() || hadOne == true) {
            return;
        }

        int folderNum = folderInterface.getFolderIndexByName(folderName);

        if (folderNum < 0) {
            Toast.makeText(this,
                getString(R.string.widget_int_cant)+" "+folderName+" " +
                        getString(R.string.widget_int_refresh), Toast.LENGTH_LONG).show();
            // The named folder is not in the list; the toast asks for a refresh and the current
            // list is saved.
            folderInterface.saveFolderList();
        } else {
            Toast.makeText(this,
                    getString(R.string.widget_int_running)+" "+folderName, Toast.LENGTH_LONG).show();
            // Marks the intent before starting the camera so a later onCreate with the same intent
            // (for example after recreation) does not start it again.
            getIntent().putExtra("had_one", true);
            cameraInterface.startCamera(folderList.get(folderNum));
        }
    }

    /**
     * Only logs; observers are unregistered in onActivityResult, not here.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        debugManager.Log("onDestroy");
    }

}
