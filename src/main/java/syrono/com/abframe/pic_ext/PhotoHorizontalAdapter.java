/*
 * Backs a view pager of pictures: each page is a fragment built from the ImgSrc of one list entry,
 * and that fragment shows the image full size in a MyImageView.
 */
package syrono.com.abframe.pic_ext;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import syrono.com.abframe.MyImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page per entry of a picture list ({"ImgSrc", "Title"}), showing its ImgSrc.
 */
public class PhotoHorizontalAdapter extends FragmentStatePagerAdapter {
    private final JSONArray list;

    public PhotoHorizontalAdapter(JSONArray list, FragmentManager fm) {
        // Only the current page is resumed; the neighbouring pages stay created but paused.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // Only ImgSrc is passed, in the fragment's arguments, so the picture can be shown again
        // when the fragment is recreated.
        args.putString("ImgSrc", list.optJSONObject(position).optString("ImgSrc"));
        Fragment f = new PhotoFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public int getCount() {
        return list.length();
    }

    public static class PhotoFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The image fills the whole page.
            MyImageView img = new MyImageView(getActivity());
            img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            try {
                // Any "是否裁剪" other than "是" keeps the whole picture in view, undistorted.
                img.Rend(new JSONObject().put("是否裁剪", "否").put("值", getArguments().getString("ImgSrc")), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return img;
        }
    }
}
