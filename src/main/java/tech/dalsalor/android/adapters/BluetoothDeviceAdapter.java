/*
 * Backs a list view of Bluetooth devices that are added one at a time through addDevice, with
 * duplicates dropped, and draws each one as a row showing its name and address. The set of paired
 * devices is read once, in the constructor, from the default Bluetooth adapter. A row's icon is
 * the green connected drawable when its device is in that set and the blue one otherwise, so later
 * pairing changes are not seen by this adapter.
 */
package tech.dalsalor.android.adapters;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import tech.dalsalor.android.R;

public class BluetoothDeviceAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Devices are only appended, so list order is the order in which devices were first added.
     */
    private final ArrayList <BluetoothDevice> devices;
    private final Set<BluetoothDevice> bondedDevices;

    public BluetoothDeviceAdapter(Context context) {

        this.context = context;
        devices = new ArrayList<>();
        bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

    }

    public void addDevice (BluetoothDevice device) {

        // contains relies on BluetoothDevice equality, so a device reported again keeps its first
        // row instead of adding a second one.
        if (!devices.contains(device)) {

            devices.add(device);
        }

    }

    /**
     * Returns -1 for a device that was never added, as List.indexOf does.
     */
    public int indexOfDevice (BluetoothDevice device) {

        return devices.indexOf(device);

    }

    @Override
    public int getCount() {

        return devices.size();

    }

    @Override
    public Object getItem(int position) {

        return devices.get(position);

    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id; since nothing is removed, a device's id stays fixed once
        // added.
        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater;

        // A recycled row skips inflation; everything it shows is reset below.
        if(convertView == null) {

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) convertView = inflater.inflate(R.layout.item_bluetooth_list, parent, false);

        }

        assert convertView != null;
        TextView deviceName = convertView.findViewById(R.id.tvName);
        TextView deviceAddress = convertView.findViewById(R.id.tvAddress);
        ImageView deviceIcon = convertView.findViewById(R.id.ivDeviceType);

        deviceName.setText(devices.get(position).getName());
        deviceAddress.setText(devices.get(position).getAddress());
        // Membership in the paired-device snapshot picks the icon.
        deviceIcon.setImageResource(bondedDevices.contains(devices.get(position)) ? R.drawable.adapter_ic_bluetooth_connected_green : R.drawable.adapter_ic_bluetooth_blue);
        deviceName.setTextColor(context.getResources().getColor(R.color.activity_bluetooth_list_text_color));
        deviceAddress.setTextColor(context.getResources().getColor(R.color.activity_bluetooth_list_text_color));

        return convertView;
    }
}
