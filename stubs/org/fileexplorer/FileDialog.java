/*
 * Stand-in for the FileDialog activity of the org.fileexplorer file picker, which no registry
 * serves. A plain list, built in code, of a folder's sub-folders and the files whose names end
 * in one of FORMAT_FILTER's endings (every file without it), with ".." to go up and, where
 * CAN_SELECT_DIR, "." to pick the folder shown. A picked file or folder finishes with RESULT_OK,
 * RESULT_PATH and the list position as LIST_INDEX and LIST_TOP; back finishes with
 * RESULT_CANCELED. START_PATH is the folder shown first; LIST_INDEX and LIST_TOP place the list.
 * SELECTION_MODE is not read: only mode 1, pick an existing file, is used.
 */
package org.fileexplorer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileDialog extends ListActivity
{
    private final List<File> entries = new ArrayList<>();
    private File folder;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        show(new File(getIntent().getStringExtra("START_PATH")));
        getListView().setSelectionFromTop(getIntent().getIntExtra("LIST_INDEX", 0), getIntent().getIntExtra("LIST_TOP", 0));
    }

    private void show(File newFolder)
    {
        folder = newFolder;
        setTitle(folder.getAbsolutePath());
        entries.clear();
        List<String> names = new ArrayList<>();
        if(getIntent().getBooleanExtra("CAN_SELECT_DIR", false))
        {
            entries.add(folder);
            names.add(".");
        }
        if(folder.getParentFile() != null)
        {
            entries.add(folder.getParentFile());
            names.add("..");
        }
        File[] files = folder.listFiles();
        if(files != null)
        {
            // Folders first, each group by name.
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
            for(File file : files)
            {
                if(file.isDirectory() || matches(file.getName()))
                {
                    entries.add(file);
                    names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private boolean matches(String name)
    {
        String[] formats = getIntent().getStringArrayExtra("FORMAT_FILTER");
        if(formats == null)
        {
            return true;
        }
        for(String format : formats)
        {
            if(name.toLowerCase().endsWith("." + format.toLowerCase()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        File entry = entries.get(position);
        if(entry.isDirectory() && entry != folder)
        {
            show(entry);
            return;
        }
        View top = list.getChildAt(0);
        Intent result = new Intent();
        result.putExtra("RESULT_PATH", entry.getAbsolutePath());
        result.putExtra("LIST_INDEX", list.getFirstVisiblePosition());
        result.putExtra("LIST_TOP", top == null ? 0 : top.getTop());
        setResult(RESULT_OK, result);
        finish();
    }
}
