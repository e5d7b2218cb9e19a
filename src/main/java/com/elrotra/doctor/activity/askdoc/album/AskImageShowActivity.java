/*
 * Shows one image from a serialized list of chat messages passed in the intent as "data", chosen
 * by the "mCurrentIndex" extra, with "position/total" as the title; tapping the image closes the
 * page.
 */
package com.elrotra.doctor.activity.askdoc.album;

import android.view.View;
import android.widget.ImageView;

import com.elrotra.doctor.R;
import com.elrotra.doctor.activity.BaseAndroidActivity;
import com.elrotra.doctor.activity.askdoc.model.AskDoctorMessage;
import com.elrotra.doctor.utils.ImageLoader;

import java.util.List;

/**
 * 聊天图片大图：显示 "data" 中第 "mCurrentIndex" 张，点击关闭
 */
public class AskImageShowActivity extends BaseAndroidActivity {

    private ImageView imageView;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_ask_image_show;
    }

    @Override
    protected void initView() {
        imageView = (ImageView) findViewById(R.id.iv_show);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initData() {
        List<AskDoctorMessage> list = (List<AskDoctorMessage>) getIntent().getSerializableExtra("data");
        int index = getIntent().getIntExtra("mCurrentIndex", 0);
        // A missing list or an out-of-range index closes the page at once, so the code below never
        // sees a bad index.
        if (list == null || index < 0 || index >= list.size()) {
            finish();
            return;
        }
        // The index is zero-based; index 2 in a 5-item list gives the title "3/5".
        initTitle((index + 1) + "/" + list.size());
        // 自己发的图片是本地路径，其余为网络地址
        String content = list.get(index).getMsgContent();
        ImageLoader.display(imageView, content.contains("http") ? content : "file://" + content);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
