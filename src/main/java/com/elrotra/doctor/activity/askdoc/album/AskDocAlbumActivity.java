/*
 * Loads the paths of all images in the media store, newest first, shows them as thumbnails in a
 * grid, and on a tap posts the chosen path as an AskDocAlbumImgEvent on the default EventBus and
 * closes. initData uses gridView, so initView must have run first. The path list is filled once in
 * initData and only read afterwards by the adapter and the click listener.
 */
package com.elrotra.doctor.activity.askdoc.album;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.elrotra.doctor.R;
import com.elrotra.doctor.activity.BaseAndroidActivity;
import com.elrotra.doctor.activity.askdoc.model.AskDocAlbumImgEvent;
import com.elrotra.doctor.utils.ImageLoader;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册：列出媒体库中的图片，选中一张后经EventBus发给聊天页并关闭
 */
public class AskDocAlbumActivity extends BaseAndroidActivity {

    private GridView gridView;
    /**
     * Grid position equals list index: the adapter and the click listener both index straight into
     * this list.
     */
    private final List<String> paths = new ArrayList<String>();

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_ask_doc_album;
    }

    @Override
    protected void initView() {
        gridView = (GridView) findViewById(R.id.gv_album);
        initTitle("相册");
    }

    @Override
    protected void initData() {
        // Only the DATA column is requested, so column 0 below is the file path; DATE_ADDED
        // descending puts the newest image first. A null cursor leaves the list, and so the grid,
        // empty.
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " desc");
        if (c != null) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
            c.close();
        }
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled cell when there is one; the item layout's root must be an
                // ImageView or these casts throw.
                ImageView iv = convertView == null ? (ImageView) getLayoutInflater().inflate(R.layout.item_ask_doc_album, parent, false) : (ImageView) convertView;
                // Media store paths are plain file paths; the prefix makes ImageLoader decode from
                // disk, and its tag check keeps a recycled cell from showing an older image.
                ImageLoader.display(iv, "file://" + paths.get(position));
                return iv;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventBus.getDefault().post(new AskDocAlbumImgEvent(paths.get(position)));
                finish();
            }
        });
    }
}
