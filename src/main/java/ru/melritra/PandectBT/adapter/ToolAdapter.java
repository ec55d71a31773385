/*
 * Fills a RecyclerView with three kinds of tools kept in one list: Beacon entries from setBeacons
 * come first, then RadioRelay and SubHoodModule entries are appended one at a time. Binding checks
 * each entry's type and reads status bits from its fields to decide which battery and RSSI panels
 * to show, treating numeric fields as a battery voltage in millivolts or an RSSI in dBm, with the
 * top value marking a missing reading. Battery icons come from a scale built from the minimum
 * voltage passed to setBeacons, and relay icons are indexed by position minus the beacon count, so
 * beacons have to be added before relays. Tapping a row opens a popup menu whose choices go to the
 * listener for that entry's type.
 */
package ru.melritra.PandectBT.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.Beacon;
import ru.melritra.PandectBT.DTO.RadioRelay;
import ru.melritra.PandectBT.DTO.SubHoodModule;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.Units;
import ru.melritra.PandectBT.helper.converter.MessageConverter;

public class ToolAdapter extends RecyclerView.Adapter<ToolAdapter.TokenViewHolder> {

    /**
     * voltageStep is the number of millivolts per percent between minVoltage and the 3000 mV
     * ceiling; setBeacons sets both, and they are shared by the beacon and relay battery displays.
     */
    private double voltageStep=0,minVoltage;
    private IBeaconSelected beaconListener;
    private ISubHoodSelected subHoodListener;
    private IRadioRelaySelected radioRelayListener;
    private Context context;
    private ArrayList<Object> items=new ArrayList<>();
    /**
     * Number of beacons at the head of items; bindRadioRelay subtracts it from the row position to
     * index the relay icons, so with 3 beacons the relay at position 3 gets relay icon set 0.
     */
    private int beaconCount;
    /**
     * Fixed pixel width given to each row as it is created in onCreateViewHolder.
     */
    private int itemWidth;
    /**
     * Two decimal places with at least one integer digit, so 2500 mV divided by 1000 shows as
     * 2.50.
     */
    private NumberFormat formatter = new DecimalFormat("#0.00");

    public ToolAdapter(Context context){
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends to items without clearing them, and beaconCount then covers only this batch, so
     * relay icon indexing assumes the items list was empty before this call.
     */
    public void setBeacons(int minVoltageMV,List<Beacon> beaconList){
        this.minVoltage=minVoltageMV;
        // With 2000 the step is 10.0; with 2050 it is 9.5.
        this.voltageStep =(3000-minVoltageMV)/100.0;
        beaconCount=0;
        addBeacons(beaconList);
    }

    /**
     * beaconCount is replaced, not added to, so it counts only this list even if items already
     * held entries.
     */
    private void addBeacons(List<Beacon> beacons){
        items.addAll(beacons);
        beaconCount=beacons.size();
    }

    /**
     * Appended after whatever items already holds, with no change notification.
     */
    public void addRadioRelay(RadioRelay radioRelay){
        items.add(radioRelay);
    }

    public void addSubHood(SubHoodModule hoodModule){
        items.add(hoodModule);
    }


    public void setBeaconListener(IBeaconSelected beaconListener) {
        this.beaconListener = beaconListener;
    }

    public void setRadioRelayListener(IRadioRelaySelected listener){
        this.radioRelayListener=listener;
    }

    public void setSubHoodListener(ISubHoodSelected listener){
        this.subHoodListener=listener;
    }

    @Override
    public void onBindViewHolder(TokenViewHolder holder, int position) {
        Object token=items.get(position);
        // A recycled row may still show a near beacon's green; only bindBeacon sets it again.
        holder.beaconLayout.setBackgroundColor(ContextCompat.getColor(Application.getAppContext(),android.R.color.transparent));
        if(token instanceof Beacon){
            bindBeacon(holder, (Beacon) token,position);
        }
        else{
            if(token instanceof RadioRelay){
                bindRadioRelay(holder, (RadioRelay) token,position);
            }
            else{
                if(token instanceof SubHoodModule){
                    bindSubHood(holder,(SubHoodModule)token,position);
                }
            }
        }
    }



    @Override
    public TokenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's context and replaces the layout's params with the width from
        // setItemWidth and the parent's full height, so each row is a fixed-width column.
        View view=LayoutInflater.from(context).inflate(R.layout.list_view_imm_device,parent,false);
         RecyclerView.LayoutParams params= new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
         view.setLayoutParams(params);
        return new TokenViewHolder(view);
    }

    public void clear(){
        items.clear();
    }

    /**
     * The menu is built on every tap, and each handled choice passes the bound Beacon, not its
     * position, to beaconListener; all choices return false.
     */
    private void showBeaconMenu(View view, final Beacon beacon){
        PopupMenu popupMenu=new PopupMenu(context,view);
        MenuInflater inflater=popupMenu.getMenuInflater();
        inflater.inflate(R.menu.beacon_menu,popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.menu_serial:
                        beaconListener.onSerialRequested(beacon);
                    break;
                    case R.id.menu_blink:
                        beaconListener.onBlinkRequested(beacon);
                    break;
                    case R.id.menu_rename:
                        beaconListener.onRenameRequested(beacon);
                    break;
                    case R.id.menu_info:
                        beaconListener.onInfoRequested(beacon);
                    break;
                    default: return false;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Read only when new rows are created, so a later change leaves already created rows at their
     * old width.
     */
    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    private void bindBeacon(TokenViewHolder holder, final Beacon beacon, int position){

        // The listener is set again on every bind so a recycled row opens the menu for the beacon
        // it shows now.
        holder.beaconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBeaconMenu(view,beacon);
            }
        });
        // Bit 1 of major gives the mode and counts double in the icon index, and bit 2 adds one,
        // so bit 1 set and bit 2 clear gives index 2 in the icon set for this position.
        int mode=HelpMethods.getBit(beacon.getMajor(),1);
        int index=mode*2+HelpMethods.getBit(beacon.getMajor(),2);
        holder.beaconNumberImage.setImageResource(Units.getInstance()
                .beaconNumberIcons.get(position)
                .get(index));
        // The name is looked up by the payload's hex string, with the default beacon label passed
        // as the second argument.
        holder.beaconNameText.setText(Application.getNameManager()
                .getName(MessageConverter.toHexString(beacon.getPayload()),
                        Application.getAppContext().getString(R.string.text_name_beacon)));
        // The battery and RSSI panels, and the green mark from bit 3 of major, are used only in
        // mode 1; in any other mode both panels are hidden.
        if(mode==1){
        if(HelpMethods.isBitSet(beacon.getMajor(),3)) {
            holder.beaconLayout.setBackgroundColor(ContextCompat.getColor( Application.getAppContext(),
                    R.color.colorGreen));
        }
        else{
            holder.beaconLayout.setBackgroundColor(ContextCompat.getColor(
                    Application.getAppContext(),
                    android.R.color.transparent));
        }
        // interval carries the battery voltage in mV here; 65535 and above hides the battery
        // panel.
        if(beacon.getInterval()<65535){
             // The value is capped at 3000 mV so the level stays within the top of the scale: with
             // minVoltage 2000 and step 10, 2500 mV gives 50.0 and 3400 mV gives 100.0, while the
             // text still shows the uncapped 3.40 V.
             int mv=beacon.getInterval()<=3000?beacon.getInterval():
                     3000;
             double voltageDiff=mv-minVoltage;
            double beaconVoltageStep=voltageDiff/ voltageStep;
            int bucket=HelpMethods.getBatteryLevel(beaconVoltageStep);
            holder.batteryImage.setImageResource(Units.getInstance().batteryIcons.get(bucket));
            holder.batteryText.setText(formatter.format (
                    beacon.getInterval()/1000.)+" V");
             holder.batteryLayout.setVisibility(View.VISIBLE);
        }
        else{
             holder.batteryLayout.setVisibility(View.GONE);
        }
        // flags carries the RSSI here; values below 255 are shown after a cast to int, for example
        // -72 as "-72dBm".
        if(beacon.getFlags()<255){
             holder.rssiText.setText(((int)beacon.getFlags())+"dBm");
             holder.rssiImage.setImageResource(Units.getInstance()
                     .rssiIcons.get(HelpMethods.getRssiLevel((int)beacon.getFlags())));
             holder.rssiLayout.setVisibility(View.VISIBLE);
        }
        else{
             holder.rssiLayout.setVisibility(View.GONE);
        }

    }else{
        holder.batteryLayout.setVisibility(View.GONE);
        holder.rssiLayout.setVisibility(View.GONE);
    }
    }

    /**
     * Uses the same battery and RSSI scheme as beacons, but the SIZE_A bit of value decides
     * whether it applies, with level read as millivolts and mode as RSSI; without that bit both
     * panels are hidden.
     */
    private void bindRadioRelay(TokenViewHolder holder, final RadioRelay token,int position){

            if(HelpMethods.isBitSet(token.getValue(),RadioRelay.SIZE_A)){
                if(token.getLevel()<65535){
                    int mv=token.getLevel()<=3000?token.getLevel():
                            3000;
                    double voltageDiff=mv-minVoltage;
                    double relayVoltageStep=voltageDiff/voltageStep;
                    int bucket=HelpMethods.getBatteryLevel(relayVoltageStep);
                    holder.batteryImage.setImageResource(Units.getInstance().batteryIcons.get(bucket));
                    // The voltage text here has no unit suffix, so 2750 mV shows as 2.75.
                    holder.batteryText.setText(formatter.format(token.getLevel() / 1000.));
                    holder.batteryLayout.setVisibility(View.VISIBLE);
                }
                else{
                    holder.batteryLayout.setVisibility(View.GONE);
                }if(token.getMode()<255){
                    holder.rssiText.setText(((int)token.getMode())+"dBm");
                    holder.rssiImage.setImageResource(Units.getInstance()
                            .rssiIcons.get(HelpMethods.getRssiLevel((int)token.getMode())));
                    holder.rssiLayout.setVisibility(View.VISIBLE);
                }
                else{
                    holder.rssiLayout.setVisibility(View.GONE);
                }
            }
            else{
                holder.rssiLayout.setVisibility(View.GONE);
                holder.batteryLayout.setVisibility(View.GONE);
            }
        // relayIcons is indexed by the relay's place after the beacons and then keyed by flags,
        // falling back to the unknown-relay icon when flags has no entry.
        holder.beaconNumberImage.setImageResource(Units.getInstance().relayIcons
               .get(position-beaconCount).get(token.getFlags(),R.drawable.icon_relay_unknown));
            holder.beaconNameText.setText(Application.getNameManager().getName(MessageConverter.toHexString(token.getData()),
                    Application.getAppContext().getString(R.string.text_name_rele)));
        // Set again on every bind so a recycled row opens the menu for the relay it shows now.
        holder.beaconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRadioRelayMenu(view,token);
            }
        });

    }

    /**
     * Sub-hood rows never show a battery; the RSSI from status is shown only when the secondary
     * flag is set and status is below 255.
     */
    private void bindSubHood(TokenViewHolder holder,final SubHoodModule subHoodModule,int position){
        holder.batteryLayout.setVisibility(View.GONE);
        if(subHoodModule.isSecondaryFlag()&&subHoodModule.getStatus()<255){
            holder.rssiText.setText(((int)subHoodModule.getStatus())+"dBm");
            holder.rssiImage.setImageResource(Units.getInstance()
                    .rssiIcons.get(HelpMethods.getRssiLevel((int)subHoodModule.getStatus())));
            holder.rssiLayout.setVisibility(View.VISIBLE);
        }
        else{
            holder.rssiLayout.setVisibility(View.GONE);
        }
        // rhmIcons is keyed by the module's bit value, with the offline icon as fallback; position
        // is not used in this method.
        holder.beaconNumberImage.setImageResource(Units.getInstance().rhmIcons.get(subHoodModule.getBitValue()
                ,R.drawable.rhm_offline));
        holder.beaconNameText.setText(Application.getNameManager().getName(MessageConverter.toHexString(subHoodModule.getPayload()),
                Application.getAppContext().getString(R.string.text_name_sub_hood)));
        holder.beaconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubHoodMenu(view,subHoodModule);
            }
        });

    }

    private void showSubHoodMenu(View view, final SubHoodModule hoodModule){
        PopupMenu popupMenu=new PopupMenu(context,view);
        MenuInflater inflater=popupMenu.getMenuInflater();
        inflater.inflate(R.menu.sub_hood_menu,popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    // Both the enable and disable items reach the same toggle callback, which gets
                    // no hint of which item was picked.
                    case R.id.menu_disable_webasto:
                    case R.id.menu_enable_webasto:
                        subHoodListener.onWebastoToggleRequested(hoodModule);
                        break;
                    case R.id.menu_rename:
                        subHoodListener.onRenameRequested(hoodModule);
                        break;
                    case R.id.menu_rele_info:
                        subHoodListener.onInfoRequested(hoodModule);
                    break;
                    case R.id.menu_serial:
                        subHoodListener.onSerialRequested(hoodModule);
                    break;
                    default: return false;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Only radioRelayListener is called here, so it must be set before a relay row is tapped; all
     * choices return false.
     */
    private void showRadioRelayMenu(View view, final RadioRelay relay){
        PopupMenu popupMenu=new PopupMenu(context,view);
        MenuInflater inflater=popupMenu.getMenuInflater();
        inflater.inflate(R.menu.rele_menu,popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.menu_serial:
                        radioRelayListener.onSerialRequested(relay);
                    break;
                    case R.id.menu_rele_rename:
                        radioRelayListener.onRenameRequested(relay);
                    break;
                    case R.id.menu_rele_info:
                        radioRelayListener.onInfoRequested(relay);
                    break;
                    default: return false;
                }
                return false;
            }
        });
        popupMenu.show();
    }



    /**
     * Each callback receives the model object bound to the tapped row.
     */
    public interface IRadioRelaySelected{
        void onRenameRequested(RadioRelay relay);
        void onInfoRequested(RadioRelay relay);
        void onSerialRequested(RadioRelay relay);
    }

    public interface IBeaconSelected{
        void onBlinkRequested(Beacon beacon);
        void onSerialRequested(Beacon beacon);
        void onRenameRequested(Beacon beacon);
        void onInfoRequested(Beacon beacon);
    }

    public interface ISubHoodSelected{
        void onWebastoToggleRequested(SubHoodModule hoodModule);
        void onSerialRequested(SubHoodModule hoodModule);
        void onInfoRequested(SubHoodModule hoodModule);
        void onRenameRequested(SubHoodModule hoodModule);
    }


    /**
     * Views are looked up once per inflated row; binding shows or hides the battery and RSSI
     * groups through their enclosing layouts.
     */
    public static class TokenViewHolder extends RecyclerView.ViewHolder {
        LinearLayout beaconLayout;
        ImageView beaconNumberImage;
        ImageView batteryImage;
        TextView beaconNameText;
        TextView rssiText;
        TextView batteryText;
        ImageView rssiImage;
        RelativeLayout batteryLayout;
        RelativeLayout rssiLayout;

        public TokenViewHolder(View itemView) {
            super(itemView);
            beaconLayout=(LinearLayout)itemView.findViewById(R.id.layout_beacon);
            beaconNumberImage = (ImageView) itemView.findViewById(R.id.image_beacon_number);
            batteryImage = (ImageView) itemView.findViewById(R.id.image_beacon_battery);
            beaconNameText = (TextView) itemView.findViewById(R.id.text_beacon_name);
            rssiText =(TextView)itemView.findViewById(R.id.text_beacon_rssi);
            batteryText=(TextView)itemView.findViewById(R.id.text_beacon_battery);
            rssiImage=(ImageView)itemView.findViewById(R.id.cardview_beacon_battery_image);
            batteryLayout=(RelativeLayout)itemView.findViewById(R.id.cardview_beacon_battery_layout);
            rssiLayout=(RelativeLayout)itemView.findViewById(R.id.cardview_layout_rssi);

        }
    }
}
