package com.selneria.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.activity.MainApplication;
import com.selneria.bean.DataItem;
import com.selneria.jdbc.UserDetailDao;
import com.selneria.ui.SwitchButton;
import com.selneria.util.AppUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SwitchAdapter extends BaseAdapter {
    private Context context;
    private LinkedList<DataItem> entities;
    private MainApplication app;
    private LayoutInflater inflater;

    public LinkedList<DataItem> getEntities() {
        return entities;
    }

    /**
     * This does not call notifyDataSetChanged, so the caller must.
     */
    public void setEntities(LinkedList<DataItem> entities) {
        this.entities = entities;
    }

    /**
     * The application context must be a MainApplication, or the cast throws.
     */
    public SwitchAdapter(Context context, LinkedList<DataItem> data) {
        this.context = context;
        this.entities = data;
        inflater = LayoutInflater.from(context);
        app=(MainApplication)context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Removes only the first equal item, and the list is not refreshed until notifyDataSetChanged
     * is called.
     */
    public void remove(DataItem entity) {
        this.entities.remove(entity);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.swtich_items_layout, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.swtich_title);
            holder.switchButton = (SwitchButton)convertView.findViewById(R.id.btn_switch);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final DataItem item = entities.get(position);
        holder.title.setText(item.getTitle());
        holder.title.setTextColor(Color.BLACK);
		// Only state 1 counts as on, and any other value shows off.
		if(item.getState()==1) {
			holder.switchButton.setChecked(true);
		}else {
			holder.switchButton.setChecked(false);
		}
		// Replaced on every bind so a recycled switch writes to the item now at this position.
		holder.switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener(){
			@Override
			public void checkedChange(boolean on) {
				// Stored and sent as 1 for on and 0 for off, matching the check above.
				Integer state=0;
		        if(on) {
		        	state=1;
		        }
		        UserDetailDao userDetailDao=new UserDetailDao(context);
		        Map<String, String> params = new HashMap<String, String>();
				params.put("tokenId",app.getSettings().getTokenId());
				params.put("state",state+"");
				// The request is sent for every key, including keys no branch below matches, which
				// change nothing locally.
				AppUtils.sendPostRequest(context, item.getUrl(), params);
				String key =item.getKey();
				// Each key keeps its DAO column and its settings setter in step. Most columns are
				// the key plus "If", while the "mv" keys map to monitorVisitor columns. A new
				// switch needs its own branch here, or it is only sent to the server.
				if("vms".equals(key)) {
					userDetailDao.updateIntField("vmsIf", state);
					app.getSettings().setVmsIf(state);
				}else if("fms".equals(key)){
					userDetailDao.updateIntField("fmsIf", state);
					app.getSettings().setFmsIf(state);
				}else if("vos".equals(key)){
					userDetailDao.updateIntField("vosIf", state);
					app.getSettings().setVosIf(state);
				}else if("fos".equals(key)){
					userDetailDao.updateIntField("fosIf", state);
					app.getSettings().setFosIf(state);
				}else if("vls".equals(key)){
					userDetailDao.updateIntField("vlsIf", state);
					app.getSettings().setVlsIf(state);
				}else if("fls".equals(key)){
					userDetailDao.updateIntField("flsIf", state);
					app.getSettings().setFlsIf(state);
				}else if("vqs".equals(key)){
					userDetailDao.updateIntField("vqsIf", state);
					app.getSettings().setVqsIf(state);
				}else if("vmv".equals(key)){
					userDetailDao.updateIntField("vmvIf", state);
					app.getSettings().setVmvIf(state);
				}else if("fmv".equals(key)){
					userDetailDao.updateIntField("fmvIf", state);
					app.getSettings().setFmvIf(state);
				}else if("vov".equals(key)){
					userDetailDao.updateIntField("vovIf", state);
					app.getSettings().setVovIf(state);
				}else if("fov".equals(key)){
					userDetailDao.updateIntField("fovIf", state);
					app.getSettings().setFovIf(state);
				}else if("vlv".equals(key)){
					userDetailDao.updateIntField("vlvIf", state);
					app.getSettings().setVlvIf(state);
				}else if("flv".equals(key)){
					userDetailDao.updateIntField("flvIf", state);
					app.getSettings().setFlvIf(state);
				}else if("vqv".equals(key)){
					userDetailDao.updateIntField("vqvIf", state);
					app.getSettings().setVqvIf(state);
				}else if("mvw".equals(key)){
	        		userDetailDao.updateIntField("monitorVisitorWifi", state);
					app.getSettings().setMonitorVisitorWifi(state);
				}else if("mvg".equals(key)){
	        		userDetailDao.updateIntField("monitorVisitorG", state);
					app.getSettings().setMonitorVisitorG(state);
				}else if("mvn".equals(key)){
	        		userDetailDao.updateIntField("monitorVisitorNotice", state);
					app.getSettings().setMonitorVisitorNotice(state);
				}else if("mvs".equals(key)){
	        		userDetailDao.updateIntField("monitorVisitorSound", state);
					app.getSettings().setMonitorVisitorSound(state);
				}else if("mvv".equals(key)){
	        		userDetailDao.updateIntField("monitorVisitorVibrate", state);
					app.getSettings().setMonitorVisitorVibrate(state);
				}
			}

        });
        return convertView;
    }

    static class ViewHolder {
        public TextView title;
        public SwitchButton switchButton;
    }
}
