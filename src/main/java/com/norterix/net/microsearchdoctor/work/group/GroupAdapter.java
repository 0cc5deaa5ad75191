/*
 * Supplies the member grid. The first list.size() positions show one member's name and avatar
 * each, and the two extra positions after them hold an add cell and a remove cell; both open
 * GroupPickContactsActivity and finish the details screen. While it renders member rows, it sets
 * the public is_admin flag to false when the stored doc_id matches a row whose is_admin is "1".
 * ChatRoomDetailsActivity reads that flag, and the remove cell is shown only once the flag is
 * false at the time that cell is drawn.
 */
package com.norterix.net.microsearchdoctor.work.group;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GroupAdapter 开群聊天室群聊成员
 */
public class GroupAdapter extends ArrayAdapter<HashMap<String, Object>> {
  private int res;
  private ArrayList<HashMap<String, Object>> list;
  private ImageUtils imageUtils;
  ChatRoomDetailsActivity context;
  private String groupId;
  // stays true until the current doctor is found as an admin of this group
  public boolean is_admin = true;
  private String groupName;

  public GroupAdapter(Context con, int textViewResourceId,
      ArrayList<HashMap<String, Object>> objects, String groupId,
      String groupName) {
    super(con, textViewResourceId, objects);
    this.list = objects;
    res = textViewResourceId;
    // The context must be a ChatRoomDetailsActivity, or this cast throws.
    context = (ChatRoomDetailsActivity) con;
    this.groupId = groupId;
    this.groupName = groupName;
    imageUtils = new ImageUtils(con, R.drawable.icon_colleague);
  }

  @Override
  public int getCount() {
    // With 3 members the count is 5: positions 0–2 are members, 3 is the add cell and 4 is the
    // remove cell.
    return super.getCount() + 2;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ViewHolder holder;

    if (convertView == null) {
      holder = new ViewHolder();
      convertView =
          LayoutInflater.from(getContext()).inflate(res, null);
      holder.imageView = (ImageView) convertView
          .findViewById(R.id.iv_avatar);
      holder.textView = (TextView) convertView
          .findViewById(R.id.tv_name);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // Looked up on each call rather than cached in the holder.
    LinearLayout button = (LinearLayout) convertView
        .findViewById(R.id.button_avatar);
    // The remove cell stays invisible while is_admin is true. Otherwise it opens the picker with a
    // delete extra.
    if (position == getCount() - 1) {
      holder.textView.setText("");
      holder.imageView.setImageResource(R.drawable.smiley_minus_btn);
      if (is_admin) {
        convertView.setVisibility(View.INVISIBLE);
      } else {
        convertView.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            context.startActivity(new Intent(context,
                GroupPickContactsActivity.class).putExtra("groupId",
                groupId).putExtra("delete", "ture")
                .putExtra("groupName", groupName));
            context.finish();
          }
        });
      }

    } else if (position == getCount() - 2) {
      // The add cell is visible to every member.
      holder.textView.setText("");
      holder.imageView.setImageResource(R.drawable.smiley_add_btn);
      convertView.setVisibility(View.VISIBLE);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          context.startActivity(new Intent(context,
              GroupPickContactsActivity.class).putExtra("groupId",
              groupId).putExtra("groupName", groupName));
          context.finish();
        }
      });

    } else {
      // Each member map must hold doctor_name, head_portrait, is_admin and doctor_id, because
      // every value is read with toString.
      String username = list.get(position).get("doctor_name").toString();
      String head_address = list.get(position).get("head_portrait").toString();
      username = username.trim();
      head_address = head_address.trim();
      convertView.setVisibility(View.VISIBLE);
      button.setVisibility(View.VISIBLE);
      String isAdmin = list.get(position).get("is_admin").toString();
      if ("1".equals(isAdmin)) {
        if (FDSharedPreferencesUtil.get(context, "msd", "doc_id")
            .equals(
                list.get(position).get("doctor_id").toString())) {
          // The flag only ever moves from true to false, so after this adapter finds the doctor's
          // admin row it keeps that state.
          is_admin = false;
        }
      }
      holder.textView.setText(username);
      imageUtils.displayImage(head_address, holder.imageView);

      // This no-op listener replaces any listener left over from a recycled add or remove cell.
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
      });
    }
    return convertView;
  }

  private static class ViewHolder {
    ImageView imageView;
    TextView textView;
    ImageView badgeDeleteView;
  }

}
