/*
 * A list screen that lets the user browse the file tree and pick either a directory or an .img
 * file, returning the chosen path as the action of the launching intent. The "type" extra read at
 * start ("dir" or "file") decides whether entries come from browseToDir or browseTo, and whether
 * long-press menus appear. currentDirectory tracks where the user is heading, while currentDirBack
 * keeps the directory the list last showed, so refused or cancelled steps return to it. Each
 * navigation refills directoryEntries, and updateListView then rebuilds the adapter and the path
 * label from it.
 */
package com.telbefen.explorer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telbefen.android.unyaffs2.R;
import com.telbefen.utils.FileInfo;
import com.telbefen.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>SD卡目录浏览器</p>
 */
public class SdcardListExplorer extends ListActivity{
	private FileUtils fileUtils = new FileUtils();
	private File currentDirectory;     //当前目录
	/**
	 * Directory the list was last built for; restored whenever a click or menu choice must not
	 * move the user.
	 */
	private File currentDirBack;
    /**
     * Row order matches ListView positions, and both click handlers treat index 0 as the parent
     * entry.
     */
    private List<FileInfo> directoryEntries = null; //显示在listView上的目录
    private ListView listView = null;
    private TextView listPath = null;
    /**
     * Browse mode from the intent extra "type"; the code compares it only with "dir" and "file".
     */
    private String type = null;
    /**
     * Set to "/", the point where the parent entry stops climbing.
     */
    private File externalRootDirectory;  //文件路径顶层目录
    private File externalExcludeDirectory;  //文件路径欲浏览的目录
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.listviewexplorer);
    	listView = (ListView)findViewById(android.R.id.list);
    	listPath = (TextView)findViewById(R.id.listviewPath);
    	
    	//获取Intent传过来的是什么类型的浏览器
    	Intent intent = getIntent();
    	// Callers must pass this extra, since it is dereferenced below without a null check.
    	type = intent.getStringExtra("type");
    	
    	//设置SDCARD路径-从Environment方法中获取
    	String SDROOTPATH= Environment.getExternalStorageDirectory ().getAbsolutePath();       
        
        //设置初始浏览目录为SDCARD路径
        externalExcludeDirectory = fileUtils.convertStringToFile(SDROOTPATH);
        
        //设置文件路径根目录
        externalRootDirectory = fileUtils.convertStringToFile("/");
        
        //在路径框中显示当前路径
        displayCurrentPath(externalExcludeDirectory.toString());

        //根据Intent传过来的浏览类型填充目录
    	if (type.equals("dir")) {
    		// Browsing starts in external storage, not at "/", though "/" still bounds upward
    		// navigation.
    		directoryEntries = fileUtils.browseToDir(externalExcludeDirectory);
    		Toast.makeText(SdcardListExplorer.this, 
		    				getString(R.string.listview_dir_toast), 
		    				Toast.LENGTH_SHORT).show();
    	}
    	//浏览文件
    	else if(type.equals("file")) {
    		directoryEntries = fileUtils.browseTo(externalExcludeDirectory);
    		Toast.makeText(SdcardListExplorer.this, 
    				getString(R.string.listview_file_toast), 
    				Toast.LENGTH_SHORT).show();
    	}
    	
        // Both the current and backup directory start at storage root, so the first refused click
        // has somewhere to return to.
        currentDirectory = externalExcludeDirectory;
        currentDirBack = currentDirectory;
        updateListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(this.getListView());
    }
    
    @Override
	protected void onResume() {
    	// Rebuilds the rows each time the screen comes back, which also refreshes the path label.
    	updateListView();
		super.onResume();
	}

	/**
     * <p>标题: 更新列表</p>
     * <p>描述: 将简单的文件浏览器更新到list中，文件图标以及文件部分属性在list中显示</p>
     */
	public void updateListView() {
		// Each row is a map keyed by the names that SimpleAdapter binds to the five row views
		// below.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    	
		//向list中填充文件
		for(FileInfo fileinfo : directoryEntries) {
    		Map<String, Object> map = new HashMap<String, Object>();
    		map.put("fileName", fileinfo.getFileName());  //文件名称
    		
    		try {
    			// getFileType returns a string resource id, used both for the shown text and to
    			// choose the icon.
    			map.put("fileType", getString(fileinfo.getFileType()));    //文件类型-dir/file
    			if(fileinfo.getFileType() == R.string.file_type_dir) {
        			map.put("imgView", R.drawable.folder);  //目录文件在列表中显示的图片
        		}
        		else if(fileinfo.getFileType() == R.string.file_type_file ||
        				fileinfo.getFileType() == R.string.file_type_link_file) {
        			
        			map.put("imgView", R.drawable.file);//文件文件在列表中显示的图片
        			// Only files and link files get a size; directories show none.
        			map.put("fileSize", fileinfo.getFileSize());       //一般文件大小
        		}
    			// The parent entry ".." gets no permission text.
    			if(!fileinfo.getFileName().equals("..")) {
    				if(fileinfo.getFileRight() == R.string.file_right_read_write)
        				map.put("fileRight", getString(R.string.file_right_read_write));
        			else if(fileinfo.getFileRight() == R.string.file_right_read)
        				map.put("fileRight", getString(R.string.file_right_read));
        			else if(fileinfo.getFileRight() == R.string.file_right_write)
        				map.put("fileRight", getString(R.string.file_right_write));
        			else
        				map.put("fileRight", getString(R.string.file_right_no));
    			}
    		}
    		catch(Exception ex){
    			// If a resource lookup fails, the row is still added with whatever keys were put
    			// before the failure.
    			Log.w("SDCARDLISTEXPLORER", "updateListview exception");
    		}
    		
    		list.add(map);
    	}
    	
    	// The key and view-id arrays pair by index, so "fileName" feeds R.id.fileName, "fileType"
    	// feeds R.id.fileType, and so on.
    	SimpleAdapter adapter = new SimpleAdapter(this,
    											  list,
    											  R.layout.listcontentexplorer,
						                          new String[] {"fileName", "fileType", "imgView", "fileSize", "fileRight"},
						                          new int[] {R.id.fileName, R.id.fileType, R.id.imgView, R.id.fileSize, R.id.fileRight});
		listView.setAdapter(adapter);
		displayCurrentPath(currentDirectory.toString());
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// Resolves the long-pressed row to a path the same way onListItemClick does, then acts on
		// the chosen menu item.
		AdapterView.AdapterContextMenuInfo info = 
			(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();  
		
		int position = info.position;  //获取所选选项
		
		String namePath; //获取所选择的文件的名称
		
		// Row 0 while at "/" stays at "/"; anywhere else row 0 means the parent directory.
		if(position == 0 && currentDirectory.equals(externalRootDirectory)) {
			namePath = externalRootDirectory.toString();
		}
		else if(position == 0) {
			namePath = currentDirectory.getParent();
		}
		else {
			// At "/" the name is appended directly because "/" already ends in the separator: "/"
			// + "sdcard" gives "/sdcard", while "/mnt" + "/" + "sdcard" gives "/mnt/sdcard".
			if(currentDirectory.equals(externalRootDirectory))
				namePath = currentDirectory +
					directoryEntries.get(position).getFileName(); //获取目录
			else
				namePath = currentDirectory + File.separator + 
					directoryEntries.get(position).getFileName(); //获取目录
		}
		
		// currentDirectory now points at the chosen entry; the cases below decide whether it stays
		// there.
		currentDirectory = new File(namePath);
		switch(item.getItemId()) {
		case Menu.FIRST: {    //当选择了FIRST的时候，使用intent设置返回值，然后返回
			 final Intent intent = getIntent();
	         // The caller reads the chosen path from the intent action after RESULT_OK.
	         intent.setAction(currentDirectory.toString());  //将action设置为选择的文件的路径名称
	         setResult(RESULT_OK, intent);
	         finish();
		}
		break;
		case Menu.FIRST + 1: {  //当选择了SECOND的时候，将当前目录赋值为备份目录
		    // Cancel puts back the directory the list is still showing.
		    currentDirectory = currentDirBack;
		}
		break;
		case Menu.FIRST + 2: {  //当选择了THIRD，创建目录        
			final File chosenDirectory = currentDirectory; //新目录建在所选目录下
			currentDirectory = currentDirBack; //取消对话框或创建失败时仍停留在当前目录
			AlertDialog.Builder dg = new AlertDialog.Builder(SdcardListExplorer.this);
	        dg.setTitle(getString(R.string.alert_dialog_title)) ;

	        final EditText editText = new EditText(this);
	        dg.setView(editText);
	        dg.setNeutralButton(getString(R.string.button_mkdir), 
	        new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface d, int whichButton) {
		        	String newDir = editText.getText().toString();
		        	
		        	// The typed name gets a leading separator, and File joins it to the parent, so
		        	// "/sdcard" and "/new" give "/sdcard/new".
		        	File mkDir = new File (chosenDirectory.toString(), 
		        								File.separator + newDir); //在当前目录下新建目录
		        	// mkdir creates one level only and returns false if the directory exists or
		        	// cannot be made; on failure the screen stays open.
		        	if (!mkDir.mkdir()) {
		        		Toast.makeText(SdcardListExplorer.this, 
		        				getString(R.string.mkdir_failed), 
		        				Toast.LENGTH_SHORT).show();
		        	}
		        	else {
		        		Toast.makeText(SdcardListExplorer.this, 
		        					   newDir + " " + 
		        					   getString(R.string.mkdir_succeed), 
		        					   Toast.LENGTH_SHORT).show();
		        		
		        		//在建立完目录后立即返回
				        final Intent intent = getIntent();
				        // On success the caller gets the new directory, not the one that was
				        // long-pressed.
				        intent.setAction(mkDir.toString());  //将action设置为选择的文件的路径名称
				        setResult(RESULT_OK, intent);
				        finish();
		        	}	        	
		          }
		      });
	       dg.show();
	    }
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override  
    public void onCreateContextMenu(ContextMenu menu,   
            View v, ContextMenu.ContextMenuInfo menuInfo) {  	
    	super.onCreateContextMenu(menu, v, menuInfo);  
    
    	// This cast holds because the menu is registered on the ListView in onCreate.
    	AdapterView.AdapterContextMenuInfo mAdapter = (AdapterView.AdapterContextMenuInfo)menuInfo; //获取当前的menuinfo
    	
    	//此处只有列表中的内容增加目录的时候添加contextMenu的item
    	if(type.equals("dir") && mAdapter.position != 0) {
    		menu.setHeaderTitle(getString(R.string.context_menu_title1));        
	        // The item ids FIRST, FIRST+1 and FIRST+2 are what onContextItemSelected switches on;
	        // the row-0 parent entry never gets a menu.
	        menu.add(0, Menu.FIRST, 1, getString(R.string.button_yes));  
	        menu.add(0, Menu.FIRST + 1, 2, getString(R.string.button_no));  
	        menu.add(0, Menu.FIRST + 2, 3, getString(R.string.button_mkdir));
    	}
    }
	
	/**
     * <p>标题: 选择列表</p>
     * <p>描述: 在不切换列表界面的情况下，点击下一级目录或返回上一级目录，点击的目录作为下一级目录进入目录结构树，在设置结果并退出的情况下点击的目录作为最终的选定目录</p>
     */
    @Override  
    protected void onListItemClick(ListView l, View v, int position, long id) {  //定义点击事件
    	super.onListItemClick(l, v, position, id);  
        //定义所选择条目的文件名
    	String namePath; //获取所选择的文件的名称
    	
    	if(position == 0 && currentDirectory.equals(externalRootDirectory)) {  //已在顶层目录时选中第一项，停留在顶层目录
    		Toast.makeText(SdcardListExplorer.this, 
    				       getString(R.string.top_level), 
    				       Toast.LENGTH_SHORT).show();
    		namePath = externalRootDirectory.toString();
    	}
    	else if(position == 0) {  //当条目选在第一项时，读回上一级目录
    		// For "/sdcard" this yields "/".
    		namePath = currentDirectory.getParent();
    	}
    	else {
    		if(currentDirectory.equals(externalRootDirectory))
    			namePath = currentDirectory +
				directoryEntries.get(position).getFileName(); //获取目录
    		else
    			namePath = currentDirectory + File.separator + 
    				directoryEntries.get(position).getFileName(); //获取目录
    	}    	
        //设定当前的文件
        currentDirectory = new File(namePath);
        
        if(!currentDirectory.canRead() && !currentDirectory.canWrite()) { //如果所选文件不能被读或写，则停留在列表所示的目录
        	Toast.makeText(SdcardListExplorer.this, 
			       getString(R.string.file_right_no), 
			       Toast.LENGTH_SHORT).show();
        	currentDirectory = currentDirBack;
        }
        else {
        	if(currentDirectory.isDirectory()) { //当要读的文件是目录文件时，不直接退出，而是更新列表内容
		        //根据Intent传过来的浏览类型填充目录
		    	if (type.equals("dir")) 
		    		directoryEntries = fileUtils.browseToDir(currentDirectory);
		    	else if(type.equals("file"))
		    		directoryEntries = fileUtils.browseTo(currentDirectory);
		    	
		        updateListView();
        	}
        	else { //当要读的是文件，将文件名称加在action上标识文件返回到应用程序，然后退出
        		// Only names ending in ".img" are returned to the caller; any other file is
        		// rejected with a toast.
        		if(currentDirectory.toString().endsWith(".img")) {
        			//在选择了文件时返回应用程序
		        	final Intent intent = getIntent();
			        intent.setAction(currentDirectory.toString());  //将action设置为选择的文件的路径名称
			        setResult(RESULT_OK, intent);
			        finish();
        		}
        		else {
        			Toast.makeText(this, 
        						   getString(R.string.not_img_file), 
        						   Toast.LENGTH_SHORT).show();
        			// After a rejected file, currentDirectory moves back to that file's parent,
        			// which is the directory still shown.
        			if(currentDirectory.getParent() == null) {
		        		currentDirectory= externalRootDirectory;
		        	}
			        else {
			        	currentDirectory= currentDirectory.getParentFile(); //当前目录获取上一级目录
			        }
        		}
        	}
        }
        
        // Whichever branch ran, the backup now matches currentDirectory, so the next refusal
        // restores this directory.
        currentDirBack = currentDirectory;
    } 
    
    //显示当前的路径
    private void displayCurrentPath(String path) {
    	// Called from onCreate and updateListView, so the label follows the directory being shown.
    	listPath.setText(getString(R.string.current_path) + " " + path);
    }

}
