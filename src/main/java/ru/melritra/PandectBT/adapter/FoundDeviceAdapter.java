/*
 * Feeds a RecyclerView list of Bluetooth devices, where each entry in one shared list is either a
 * plain BluetoothDevice or a FoundDevice that also carries an RSSI reading. Plain devices come in
 * bulk through addBluetoothDevices, while scan results go through addOrUpdateDevice, which matches
 * entries by MAC address so each new result replaces the stored one. Binding picks the row style
 * by entry type: FoundDevice rows show signal text, a signal icon and the online state image, and
 * plain rows hide the signal views and show the offline image. Row taps and the popup menu from
 * the more button report the adapter position to an OnDeviceButtonListener.
 */
package ru.melritra.PandectBT.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.FoundDevice;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.Units;

public class FoundDeviceAdapter extends RecyclerView.Adapter<FoundDeviceAdapter.DeviceViewHolder>{
    /**
     * Holds both BluetoothDevice and FoundDevice entries, so every reader checks the type with
     * instanceof; addOrUpdateDevice casts any entry that is not a FoundDevice to BluetoothDevice.
     */
    private ArrayList<Object> devices=new ArrayList<>();
    private OnDeviceButtonListener deviceButtonListener;
    /**
     * Used only to build the row popup menus; row layouts are inflated from the parent's context
     * instead.
     */
    private Context context;

    public FoundDeviceAdapter(Context context){
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Appends without comparing addresses and sends no change notification, so a later
     * addOrUpdateDevice with the same address replaces the entry in place; a null list is ignored.
     */
    public void addBluetoothDevices(List<BluetoothDevice> devices){
        if(devices==null)
            return;
        this.devices.addAll(devices);
    }

    /**
     * Scans the whole list and compares MAC addresses, taking the address from a FoundDevice's
     * wrapped device or directly from a plain BluetoothDevice. Every match is overwritten with
     * newDevice, and pos ends at the last match; with no match the device is appended and pos
     * becomes the new last index, for example 4 when the list held 4 entries.
     */
    public void addOrUpdateDevice(final FoundDevice newDevice){
        int pos=0;
        boolean matchFound=false;
        if(devices.size()==0){
            devices.add(newDevice);

        }
//если кэш не пустой ищем совпадения
        else{
            Object oldDevObj;
            BluetoothDevice oldDevice;
            for(int i=0;i<devices.size();i++){
                oldDevObj=devices.get(i);
                if(oldDevObj instanceof FoundDevice){
                     oldDevice=((FoundDevice)oldDevObj).getDevice();
                }else{
                     oldDevice=(BluetoothDevice)oldDevObj;
                }
                if(oldDevice.getAddress().equals(newDevice.getDevice().getAddress())){
                    matchFound=true;
                    devices.set(i, newDevice);
                    pos=i;

                }
            }
            if(!matchFound) {
                devices.add(newDevice);
                pos=devices.size()-1;
            }
        }
        notifyItemChanged(pos);

    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        Object token=devices.get(position);
        if(token instanceof FoundDevice){
            bindFoundDevice(holder,(FoundDevice)token);
        }
        else{
            if(token instanceof BluetoothDevice){
                bindBluetoothDevice(holder,(BluetoothDevice)token);
            }
        }
    }

    /**
     * Plain BluetoothDevice rows have no signal reading, so both RSSI views are hidden and the
     * offline state image is shown.
     */
    private void bindBluetoothDevice(DeviceViewHolder holder, BluetoothDevice token){
        holder.deviceName.setText(token.getName());
        holder.deviceAddress.setText(token.getAddress());
        holder.rssiText.setVisibility(View.GONE);
        holder.rssiImage.setVisibility(View.GONE);
        holder.stateImage.setImageDrawable(Application.getAppContext()
                .getResources().getDrawable(R.drawable.scan_offline));
    }

    /**
     * Shows the RSSI as text, for example -70 as "-70dBm", and picks the signal icon from the
     * level HelpMethods.getRssiLevel returns; both views are made visible again because a recycled
     * row may have been hidden by bindBluetoothDevice.
     */
    private void bindFoundDevice(DeviceViewHolder holder, FoundDevice token){
        holder.deviceName.setText(token.getDevice().getName());
        holder.deviceAddress.setText(token.getDevice().getAddress());
        holder.rssiText.setText(token.getRssi()+"dBm");
        holder.rssiText.setVisibility(View.VISIBLE);
        holder.rssiImage.setVisibility(View.VISIBLE);
        holder.rssiImage.setImageResource(Units.getInstance().rssiIcons.get(
                HelpMethods.getRssiLevel(token.getRssi())));
        holder.stateImage.setImageDrawable(Application.getAppContext()
                .getResources().getDrawable(R.drawable.scan_online));
    }

    /**
     * Required before any row or menu click, since every click handler calls this listener
     * directly.
     */
    public void setDeviceButtonListener(OnDeviceButtonListener deviceButtonListener) {
        this.deviceButtonListener = deviceButtonListener;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_view_device,parent,false);
        // The handlers read holder.getAdapterPosition() at click time instead of capturing a
        // position, so they follow the row when items move; NO_POSITION, which is reported while
        // the row is being removed or the layout is pending, drops the click.
        final DeviceViewHolder holder=new DeviceViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos=holder.getAdapterPosition();
                if(pos!=RecyclerView.NO_POSITION){
                    deviceButtonListener.onItemClicked(view,pos);
                }
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos=holder.getAdapterPosition();
                if(pos!=RecyclerView.NO_POSITION){
                    // Bond state is read only for FoundDevice entries; plain BluetoothDevice
                    // entries are treated as bound without a check.
                    boolean isBound;
                    Object object=devices.get(pos);
                    if(object instanceof FoundDevice){
                        isBound=((FoundDevice)object).getDevice().getBondState()==BluetoothDevice.BOND_BONDED;
                    }
                    else{
                        isBound=true;
                    }
                    showDeviceMenu(view,pos,isBound);
                }
            }
        });

        return holder;
    }

    private void showDeviceMenu(final View view, final int position,final boolean isBound){
        PopupMenu popupMenu=new PopupMenu(context,view);
        MenuInflater inflater=popupMenu.getMenuInflater();
        inflater.inflate(R.menu.research_device_menu,popupMenu.getMenu());
        // Only switches the unbind item on; when the device is not bound, the item keeps whatever
        // visibility the menu resource declares.
        if(isBound){
           popupMenu.getMenu().findItem(R.id.menu_unbound).setVisible(true);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The listener receives the row position captured when the menu opened, and every
                // choice returns false.
                switch (menuItem.getItemId()){
                    case R.id.menu_more_info:
                        deviceButtonListener.onMoreInfoRequested(view, position);
                    return false;
                    case R.id.menu_unbound:
                        deviceButtonListener.onUnboundRequested(view,position);
                    return false;
                    default: return false;
                }

            }
        });
        popupMenu.show();
    }


    public void clear(){
        devices.clear();
    }

    /**
     * Returns the live backing list, so changes made through it go around the adapter and send no
     * notification.
     */
    public ArrayList<Object> getDevices(){
        return devices;
    }

    /**
     * Caches the row's child views once per inflated layout so binding needs no view lookups.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        TextView deviceName;
        TextView deviceAddress;
        TextView rssiText;
        ImageView moreButton;
        ImageView rssiImage;
        ImageView stateImage;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            deviceName = (TextView) itemView.findViewById(R.id.cardview_text_device_name);
            deviceAddress = (TextView) itemView.findViewById(R.id.cardview_text_device_address);
            rssiText =(TextView)itemView.findViewById(R.id.cardview_text_device_rssi);
            moreButton= (ImageView) itemView.findViewById(R.id.cardview_button_more);
            rssiImage=(ImageView)itemView.findViewById(R.id.cardview_image_rssi);
            stateImage=(ImageView)itemView.findViewById(R.id.cardview_image_state);

        }
    }

    public interface OnDeviceButtonListener {
        void onItemClicked(View view, int position);
        void onMoreInfoRequested(View view, int position);
        void onUnboundRequested(View view, int position);
    }
}
