/*
 * Holds the app's fixed lookup tables and layout numbers as one lazily created singleton, mapping
 * integer codes and strings to drawable and string resource ids, label ids and integer option
 * values. Callers get the shared object from getInstance() and index its final tables with values
 * they already hold, while a few static fields are read on the class without it. Most tables are
 * built once, when the singleton's field initializers run; the methods that return maps build a
 * new one on each call, two of them from string arrays read from resources. No table guards its
 * own lookups, so a key outside a table behaves as the backing collection's get does.
 */
package ru.melritra.PandectBT.helper;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.R;

/**
 * Each table is an anonymous subclass made by double-brace initialization; the ones extending
 * HashMap or ArrayList inherit Serializable, so each would raise a missing serialVersionUID
 * warning that this annotation silences for the whole class.
 */
@SuppressWarnings("serial")
public class Units {

    /**
     * Read and written only inside the synchronized getInstance, so it stays null until the first
     * call and then keeps that one object.
     */
    private static Units instance = null;

    /**
     * Private, so getInstance is the only way to create the object. Java runs the field
     * initializers below before this body, so every public table is filled by the time the
     * constructor returns.
     */
    private Units() {
        // Tables that are built here but never kept
        new SparseIntArray(){{
            put(0, 1);
            put(1, 2);
            put(2, 3);
            put(3, 4);
        }};
        new ArrayList<SparseIntArray>(){{
            add(0, new SparseIntArray(){{
                put(0, R.drawable.image_beacon_1_2);
                put(1, R.drawable.image_no);
                put(2, R.drawable.image_beacon_1_1);
                put(3, R.drawable.image_beacon_1_0);
            }});
            add(1, new SparseIntArray(){{
                put(0, R.drawable.image_beacon_2_2);
                put(1, R.drawable.image_no);
                put(2, R.drawable.image_beacon_2_1);
                put(3, R.drawable.image_beacon_2_0);
            }});
            add(2, new SparseIntArray(){{
                put(0, R.drawable.image_beacon_3_2);
                put(1, R.drawable.image_no);
                put(2, R.drawable.image_beacon_3_1);
                put(3, R.drawable.image_beacon_3_0);
            }});
        }};
        new ArrayList<SparseIntArray>(){{
            add(0, new SparseIntArray(){{
                put(1, R.drawable.background_relay_1_3);
                put(3, R.drawable.background_relay_1_3);
                put(5, R.drawable.background_relay_1_3);
                put(7, R.drawable.background_relay_1_7);
                put(15, R.drawable.background_relay_1_15);
            }});
            add(1, new SparseIntArray(){{
                put(1, R.drawable.background_relay_2_3);
                put(3, R.drawable.background_relay_2_3);
                put(5, R.drawable.background_relay_2_3);
                put(7, R.drawable.background_relay_2_7);
                put(15, R.drawable.background_relay_2_15);
            }});
        }};
        new SparseIntArray(){{
            put(0, R.drawable.image_to_on_red);
            put(1, R.drawable.image_to_off);
            put(2, R.drawable.image_to_day_red);
            put(3, R.drawable.image_to_time_red);
        }};
        new SparseIntArray(){{
            for( int i = 0; i < 31; i++) {
                put(i, R.drawable.image_unknown);
            }
            put(0, R.drawable.image_beacon_on);
            put(8, R.drawable.image_beacon_off_red);
            put(12, R.drawable.image_dange_red);
            put(14, R.drawable.image_atten_red);
            put(15, R.drawable.image_stop_red);
            put(24, R.drawable.image_beacon_off);
        }};
    }

    /**
     * The lock means two threads racing on the first call still see one object; every later call
     * also takes the lock before returning the cached instance. The first call pays for building
     * every table below.
     */
    public static synchronized Units getInstance() {
        if (instance == null) {
            instance = new Units();
        }
        return instance;
    }

    /**
     * Uses Application.getAppContext() instead of taking a Context like the methods below.
     * Arrays.asList gives a fixed-size view of the resource array: set works, but add or remove
     * throw UnsupportedOperationException.
     */
    public List<String> getLanguageValues() {
        return Arrays.asList(Application.getAppContext().getResources().getStringArray(R.array.pref_language_list_values));
    }
    /**
     * Pairs each display string from the resource array with a fixed integer by position, so the
     * array must hold at least 12 entries in the matching order: entry 0 maps to 0, entry 3 to
     * 120, entry 11 to 43200. A shorter array throws ArrayIndexOutOfBoundsException inside the
     * initializer, and two equal strings collapse into one key holding the later value. A new map
     * is built on each call, so callers may change it.
     */
    public Map<String, Integer> getToTimeOutOptions(Context context) {
        // Final so the anonymous map subclass below can capture it.
        final String[] timeOutValues = context.getResources().getStringArray(R.array.to_time_out_values);
        return new HashMap<String, Integer>() {{
            put(timeOutValues[0], 0);
            put(timeOutValues[1], 30);
            put(timeOutValues[2], 60);
            put(timeOutValues[3], 120);
            put(timeOutValues[4], 180);
            put(timeOutValues[5], 360);
            put(timeOutValues[6], 1440);
            put(timeOutValues[7], 2880);
            put(timeOutValues[8], 4320);
            put(timeOutValues[9], 10080);
            put(timeOutValues[10], 20160);
            put(timeOutValues[11], 43200);
        }};
    }
    /**
     * Same positional scheme as getToTimeOutOptions with 7 entries: index 0 maps to 0 and each
     * next index adds 5, up to index 6 mapping to 30. An array shorter than 7 entries throws
     * ArrayIndexOutOfBoundsException.
     */
    public Map<String, Integer> getWebastoTimeOutOptions(Context context) {
        final String[] timeOutValues = context.getResources().getStringArray(R.array.webasto_time_out_values);
        return new HashMap<String, Integer>() {{
            put(timeOutValues[0], 0);
            put(timeOutValues[1], 5);
            put(timeOutValues[2], 10);
            put(timeOutValues[3], 15);
            put(timeOutValues[4], 20);
            put(timeOutValues[5], 25);
            put(timeOutValues[6], 30);
        }};
    }
    /**
     * Looking up a null Boolean returns null from HashMap.get, which throws NullPointerException
     * if unboxed to int; only false and true resolve.
     */
    public Map<Boolean, Integer> getToCommandLabels() {
        return new HashMap<Boolean, Integer>() {{
            put(false, R.string.text_to_command_on);
            put(true, R.string.text_to_command_off);
        }};
    }

    /**
     * Same false/true pairing as getToCommandLabels; both build a fresh two-entry map per call.
     */
    public Map<Boolean, Integer> getWebastoCommandLabels() {
        return new HashMap<Boolean, Integer>() {{
            put(false, R.string.text_webasto_command_on);
            put(true, R.string.text_webasto_command_off);
        }};
    }

    /**
     * Five levels keyed 0 to 4. SparseIntArray.get returns 0 for any other key, such as 5 or -1,
     * and 0 is not a resource id, so callers must clamp the level first or pass a default to
     * get(key, valueIfKeyNotFound).
     */
    public final SparseIntArray batteryIcons = new SparseIntArray(){{
            put(0, R.drawable.ic_battery_empty);
            put(1, R.drawable.ic_battery_20);
            put(2, R.drawable.ic_battery_40);
            put(3, R.drawable.ic_battery_80);
            put(4, R.drawable.ic_battery_good);
        }};
    /**
     * Four levels keyed 0 to 3; as with batteryIcons, a level outside that range yields 0.
     */
    public final SparseIntArray rssiIcons = new SparseIntArray(){{
            put(0, R.drawable.ic_rssi_empty);
            put(1, R.drawable.ic_rssi_30);
            put(2, R.drawable.ic_rssi_70);
            put(3, R.drawable.ic_rssi_full);
        }};

    /**
     * Keys 0 and 1 only; any other key yields 0.
     */
    public final SparseIntArray timeoutLabels = new SparseIntArray(){{
            put(0, R.string.action_to_time_text_on);
            put(1, R.string.action_to_time_text_off);
        }};
    public final SparseIntArray doorIcons = new SparseIntArray(){{
            put(0, R.drawable.image_door_close);
            put(1, R.drawable.image_door_open);
        }};
    /**
     * Four keys, 0 to 3, while timeoutLabels has only 0 and 1, so keys 2 and 3 have an icon here
     * but no label in that table.
     */
    public final SparseIntArray timeoutIcons = new SparseIntArray(){{
            put(0, R.drawable.image_to_on_red);
            put(1, R.drawable.image_to_off);
            put(2, R.drawable.image_to_day_red);
            put(3, R.drawable.image_to_time_red);
        }};

    /**
     * Returns a new two-entry table per call, unlike the final fields, which are shared by every
     * caller and whose contents any caller can still change through put.
     */
    public SparseIntArray getBondStatusLabels() {
        return new SparseIntArray(){{
            put(0, R.string.text_device_bond_not_bond);
            put(1, R.string.text_device_bond_bonded);
        }};
    }

    /**
     * Key 3 is absent, so get(3) returns 0 rather than the label stored at key 4; only keys 0, 1,
     * 2 and 4 resolve.
     */
    public final SparseIntArray deviceTypeLabels = new SparseIntArray(){{
            put(0, R.string.text_device_type_beacon);
            put(1, R.string.text_device_type_radiorele);
            put(2, R.string.text_device_type_base_block);
            put(4, R.string.text_device_type_unknown);
        }};

    /**
     * Key 2 reuses a block-status string rather than a device-mode one; keys past 2 yield 0.
     */
    public final SparseIntArray deviceModeLabels = new SparseIntArray(){{
            put(0, R.string.text_device_mode_loading);
            put(1, R.string.text_device_mode_normal);
            put(2, R.string.text_block_status_unknown);
        }};

    /**
     * Entries are put out of order (3 before 2), which has no effect: SparseIntArray keeps its
     * keys sorted, so keyAt and valueAt still run 0, 1, 2, 3.
     */
    public final SparseIntArray deviceClassLabels = new SparseIntArray(){{
            put(0, R.string.text_device_type_unknown);
            put(1, R.string.text_device_type_classic);
            put(3, R.string.text_device_type_duel);
            put(2, R.string.text_device_type_low);
        }};

    /**
     * Key 2 reuses the device-type string also used by deviceClassLabels key 0; a new table is
     * built on each call.
     */
    public SparseIntArray getPairingStatusLabels(){
        return new SparseIntArray(){{
            put(0, R.string.text_device_pairing_status_non);
            put(1, R.string.text_device_pairing_status_act);
            put(2, R.string.text_device_type_unknown);
        }};
    }

    /**
     * First fills keys 0 to 30 with the same label, then overwrites six of them, so any code in
     * 0..30 resolves to a string. Example: 12 and 14 both give the attention label, 13 keeps the
     * fill label, and 31 or more, or a negative code, falls through to SparseIntArray's 0.
     */
    public final SparseIntArray blockStatusLabels = new SparseIntArray(){{
            for( int i = 0; i < 31; i++) {
                put(i, R.string.text_block_status_unknown);
            }
            put(0, R.string.text_block_status_in_zone);
            put(8, R.string.text_block_status_out_zone);
            put(12, R.string.text_block_status_attent);
            put(14, R.string.text_block_status_attent);
            put(15, R.string.text_block_status_stop);
            put(24, R.string.text_block_status_to_on);
        }};

    /**
     * Keys 10, 11 and 12 are put out of order; as in deviceClassLabels the array sorts them. Codes
     * outside 10 to 12 yield 0.
     */
    public SparseIntArray getBondingLabels() {
        return new SparseIntArray(){{
            put(11, R.string.text_device_bond_bonding);
            put(12, R.string.text_device_bond_bonded);
            put(10, R.string.text_device_bond_not_bond);
        }};
    }

    /**
     * Same fill-then-override shape as blockStatusLabels with the same six keys, 0, 8, 12, 14, 15
     * and 24, so for any code in 0..30 both tables return a value and agree on which codes get a
     * specific one.
     */
    public final SparseIntArray blockStatusIcons = new SparseIntArray(){{
            for( int i = 0; i < 31; i++) {
                put(i, R.drawable.image_unknown);
            }
            put(0, R.drawable.image_beacon_on);
            put(8, R.drawable.image_beacon_off_red);
            put(12, R.drawable.image_dange_red);
            put(14, R.drawable.image_atten_red);
            put(15, R.drawable.image_stop_red);
            put(24, R.drawable.image_beacon_off);
        }};
    /**
     * Keys 0 to 2; other keys yield 0.
     */
    public final SparseIntArray exitStatusIcons = new SparseIntArray(){{
            put(0, R.drawable.ic_status_exit_off);
            put(1, R.drawable.ic_status_exit_bound);
            put(2, R.drawable.ic_status_exit_unbound);
        }};

    /**
     * An unlisted error code yields 0, so callers can use get(code, fallback) to show a generic
     * message instead. Keys are kept sorted, so 16412 sits at keyAt(0) although it is put last.
     */
    public final SparseIntArray errorMessages = new SparseIntArray(){{
            put(20043, R.string.error_text_incorrect_pin);
            put(20044, R.string.text_title_error_beacon_not_connect);
            put(20045, R.string.text_title_error_command_in_buffer);
            put(20046, R.string.error_text_pin_attemps);
            put(20301, R.string.error_text_file_write);
            put(16412, R.string.error_text_not_device_in_system);
        }};

    /**
     * Three levels: list index 0 to 5, then list index 0 to 2, then a state key 0 to 7, read as
     * beaconImages.get(i).get(j).get(state). Each list is filled with add(index, ...) in ascending
     * order, which works only because each index equals the current size; adding out of order
     * would throw IndexOutOfBoundsException. A list index past the end throws, while a state key
     * outside 0..7 yields 0.
     */
    public final ArrayList<ArrayList<SparseIntArray>> beaconImages = new ArrayList<ArrayList<SparseIntArray>>(){{
            // Index 0 has no image in any of its three tables, so every lookup there gives
            // image_no.
            add(0, new ArrayList<SparseIntArray>(){{
                add(0, new SparseIntArray(){{
                    put(0, R.drawable.image_no);
                    put(1, R.drawable.image_no);
                    put(2, R.drawable.image_no);
                    put(3, R.drawable.image_no);
                    put(4, R.drawable.image_no);
                    put(5, R.drawable.image_no);
                    put(6, R.drawable.image_no);
                    put(7, R.drawable.image_no);
                }});
                add(1, new SparseIntArray(){{
                    put(0, R.drawable.image_no);
                    put(1, R.drawable.image_no);
                    put(2, R.drawable.image_no);
                    put(3, R.drawable.image_no);
                    put(4, R.drawable.image_no);
                    put(5, R.drawable.image_no);
                    put(6, R.drawable.image_no);
                    put(7, R.drawable.image_no);
                }});
                add(2, new SparseIntArray(){{
                    put(0, R.drawable.image_no);
                    put(1, R.drawable.image_no);
                    put(2, R.drawable.image_no);
                    put(3, R.drawable.image_no);
                    put(4, R.drawable.image_no);
                    put(5, R.drawable.image_no);
                    put(6, R.drawable.image_no);
                    put(7, R.drawable.image_no);
                }});
            }});
            // From here on, every table that has real images uses one state pattern: keys 0, 4 and
            // 5 give the offline image, 1 and 3 the in-range image, and 2, 6 and 7 the online
            // image. Index 1 has images only in its first table.
            add(1, new ArrayList<SparseIntArray>(){{
                add(0, new SparseIntArray(){{
                    put(0, R.drawable.m1axis3offline);
                    put(1, R.drawable.m1axis3inrange);
                    put(2, R.drawable.m1axis3online);
                    put(3, R.drawable.m1axis3inrange);
                    put(4, R.drawable.m1axis3offline);
                    put(5, R.drawable.m1axis3offline);
                    put(6, R.drawable.m1axis3online);
                    put(7, R.drawable.m1axis3online);
                }});
                add(1, new SparseIntArray(){{
                    put(0, R.drawable.image_no);
                    put(1, R.drawable.image_no);
                    put(2, R.drawable.image_no);
                    put(3, R.drawable.image_no);
                    put(4, R.drawable.image_no);
                    put(5, R.drawable.image_no);
                    put(6, R.drawable.image_no);
                    put(7, R.drawable.image_no);
                }});
                add(2, new SparseIntArray(){{
                    put(0, R.drawable.image_no);
                    put(1, R.drawable.image_no);
                    put(2, R.drawable.image_no);
                    put(3, R.drawable.image_no);
                    put(4, R.drawable.image_no);
                    put(5, R.drawable.image_no);
                    put(6, R.drawable.image_no);
                    put(7, R.drawable.image_no);
                }});
            }});
            // Index 2 has images in its first two tables; the third is image_no.
            add(2, new ArrayList<SparseIntArray>(){{
                add(0, new SparseIntArray(){{
                    put(0, R.drawable.m1axis2offline);
                    put(1, R.drawable.m1axis2inrange);
                    put(2, R.drawable.m1axis2online);
                    put(3, R.drawable.m1axis2inrange);
                    put(4, R.drawable.m1axis2offline);
                    put(5, R.drawable.m1axis2offline);
                    put(6, R.drawable.m1axis2online);
                    put(7, R.drawable.m1axis2online);
                }});
                add(1, new SparseIntArray(){{
                    put(0, R.drawable.m2axis4offline);
                    put(1, R.drawable.m2axis4inrange);
                    put(2, R.drawable.m2axis4online);
                    put(3, R.drawable.m2axis4inrange);
                    put(4, R.drawable.m2axis4offline);
                    put(5, R.drawable.m2axis4offline);
                    put(6, R.drawable.m2axis4online);
                    put(7, R.drawable.m2axis4online);
                }});
                add(2, new SparseIntArray(){{
                    put(0, R.drawable.image_no);
                    put(1, R.drawable.image_no);
                    put(2, R.drawable.image_no);
                    put(3, R.drawable.image_no);
                    put(4, R.drawable.image_no);
                    put(5, R.drawable.image_no);
                    put(6, R.drawable.image_no);
                    put(7, R.drawable.image_no);
                }});
            }});
            // Indexes 3, 4 and 5 fill all three tables. Example: beaconImages.get(3).get(2).get(5)
            // reads state 5 of the m3axis4 table and gives m3axis4offline.
            add(3, new ArrayList<SparseIntArray>(){{
                add(0, new SparseIntArray(){{
                    put(0, R.drawable.m1axis2offline);
                    put(1, R.drawable.m1axis2inrange);
                    put(2, R.drawable.m1axis2online);
                    put(3, R.drawable.m1axis2inrange);
                    put(4, R.drawable.m1axis2offline);
                    put(5, R.drawable.m1axis2offline);
                    put(6, R.drawable.m1axis2online);
                    put(7, R.drawable.m1axis2online);
                }});
                add(1, new SparseIntArray(){{
                    put(0, R.drawable.m2axis3offline);
                    put(1, R.drawable.m2axis3inrange);
                    put(2, R.drawable.m2axis3online);
                    put(3, R.drawable.m2axis3inrange);
                    put(4, R.drawable.m2axis3offline);
                    put(5, R.drawable.m2axis3offline);
                    put(6, R.drawable.m2axis3online);
                    put(7, R.drawable.m2axis3online);
                }});
                add(2, new SparseIntArray(){{
                    put(0, R.drawable.m3axis4offline);
                    put(1, R.drawable.m3axis4inrange);
                    put(2, R.drawable.m3axis4online);
                    put(3, R.drawable.m3axis4inrange);
                    put(4, R.drawable.m3axis4offline);
                    put(5, R.drawable.m3axis4offline);
                    put(6, R.drawable.m3axis4online);
                    put(7, R.drawable.m3axis4online);
                }});
            }});
            // Indexes 4 and 5 differ only in the third table, which uses m3axis4 images here and
            // m3axis3 images at index 5.
            add(4, new ArrayList<SparseIntArray>(){{
                add(0, new SparseIntArray(){{
                    put(0, R.drawable.m1axis1offline);
                    put(1, R.drawable.m1axis1inrange);
                    put(2, R.drawable.m1axis1online);
                    put(3, R.drawable.m1axis1inrange);
                    put(4, R.drawable.m1axis1offline);
                    put(5, R.drawable.m1axis1offline);
                    put(6, R.drawable.m1axis1online);
                    put(7, R.drawable.m1axis1online);
                }});
                add(1, new SparseIntArray(){{
                    put(0, R.drawable.m2axis2offline);
                    put(1, R.drawable.m2axis2inrange);
                    put(2, R.drawable.m2axis2online);
                    put(3, R.drawable.m2axis2inrange);
                    put(4, R.drawable.m2axis2offline);
                    put(5, R.drawable.m2axis2offline);
                    put(6, R.drawable.m2axis2online);
                    put(7, R.drawable.m2axis2online);
                }});
                add(2, new SparseIntArray(){{
                    put(0, R.drawable.m3axis4offline);
                    put(1, R.drawable.m3axis4inrange);
                    put(2, R.drawable.m3axis4online);
                    put(3, R.drawable.m3axis4inrange);
                    put(4, R.drawable.m3axis4offline);
                    put(5, R.drawable.m3axis4offline);
                    put(6, R.drawable.m3axis4online);
                    put(7, R.drawable.m3axis4online);
                }});
            }});
            add(5, new ArrayList<SparseIntArray>(){{
                add(0, new SparseIntArray(){{
                    put(0, R.drawable.m1axis1offline);
                    put(1, R.drawable.m1axis1inrange);
                    put(2, R.drawable.m1axis1online);
                    put(3, R.drawable.m1axis1inrange);
                    put(4, R.drawable.m1axis1offline);
                    put(5, R.drawable.m1axis1offline);
                    put(6, R.drawable.m1axis1online);
                    put(7, R.drawable.m1axis1online);
                }});
                add(1, new SparseIntArray(){{
                    put(0, R.drawable.m2axis2offline);
                    put(1, R.drawable.m2axis2inrange);
                    put(2, R.drawable.m2axis2online);
                    put(3, R.drawable.m2axis2inrange);
                    put(4, R.drawable.m2axis2offline);
                    put(5, R.drawable.m2axis2offline);
                    put(6, R.drawable.m2axis2online);
                    put(7, R.drawable.m2axis2online);
                }});
                add(2, new SparseIntArray(){{
                    put(0, R.drawable.m3axis3offline);
                    put(1, R.drawable.m3axis3inrange);
                    put(2, R.drawable.m3axis3online);
                    put(3, R.drawable.m3axis3inrange);
                    put(4, R.drawable.m3axis3offline);
                    put(5, R.drawable.m3axis3offline);
                    put(6, R.drawable.m3axis3online);
                    put(7, R.drawable.m3axis3online);
                }});
            }});
        }};

    /**
     * Four levels: list index 0 to 5, then a SparseArray keyed 1 or 2, then list index 0 or 1,
     * then a state key from 1, 3, 5, 7 and 15, read as
     * relayImages.get(i).get(k).get(j).get(state). SparseArray.get returns null for a key other
     * than 1 or 2, so chaining .get on it throws NullPointerException; a state key outside the
     * five yields 0. In every table with real images, keys 1, 3 and 5 share the offline image, 7
     * gives ok and 15 gives block.
     */
    public final ArrayList<SparseArray<ArrayList<SparseIntArray>>> relayImages = new ArrayList<SparseArray<ArrayList<SparseIntArray>>>(){{
            // Index 0 holds only image_no, under both keys.
            add(0, new SparseArray<ArrayList<SparseIntArray>>(){{
                put(1, new ArrayList<SparseIntArray>(){{
                    add(0, new SparseIntArray(){{
                        put(1, R.drawable.image_no);
                        put(3, R.drawable.image_no);
                        put(5, R.drawable.image_no);
                        put(7, R.drawable.image_no);
                        put(15, R.drawable.image_no);
                    }});
                    add(1, new SparseIntArray(){{
                        put(1, R.drawable.image_no);
                        put(3, R.drawable.image_no);
                        put(5, R.drawable.image_no);
                        put(7, R.drawable.image_no);
                        put(15, R.drawable.image_no);
                    }});
                }});
                put(2, new ArrayList<SparseIntArray>(){{
                    add(0, new SparseIntArray(){{
                        put(1, R.drawable.image_no);
                        put(3, R.drawable.image_no);
                        put(5, R.drawable.image_no);
                        put(7, R.drawable.image_no);
                        put(15, R.drawable.image_no);
                    }});
                    add(1, new SparseIntArray(){{
                        put(1, R.drawable.image_no);
                        put(3, R.drawable.image_no);
                        put(5, R.drawable.image_no);
                        put(7, R.drawable.image_no);
                        put(15, R.drawable.image_no);
                    }});
                }});
            }});
            // Under key 1, only the first table of indexes 1 to 4 has images and the second table
            // is always image_no; under key 2, indexes 2 to 5 have images in both tables while
            // index 1 has none.
            add(1, new SparseArray<ArrayList<SparseIntArray>>(){{
                put(1, new ArrayList<SparseIntArray>(){{
                    add(0, new SparseIntArray(){{
                        put(1, R.drawable.r1axis3offline);
                        put(3, R.drawable.r1axis3offline);
                        put(5, R.drawable.r1axis3offline);
                        put(7, R.drawable.r1axis3ok);
                        put(15, R.drawable.r1axis3block);
                    }});
                    add(1, new SparseIntArray(){{
                        put(1, R.drawable.image_no);
                        put(3, R.drawable.image_no);
                        put(5, R.drawable.image_no);
                        put(7, R.drawable.image_no);
                        put(15, R.drawable.image_no);
                    }});
                }});
                put(2, new ArrayList<SparseIntArray>(){{
                    add(0, new SparseIntArray(){{
                        put(1, R.drawable.image_no);
                        put(3, R.drawable.image_no);
                        put(5, R.drawable.image_no);
                        put(7, R.drawable.image_no);
                        put(15, R.drawable.image_no);
                    }});
                    add(1, new SparseIntArray(){{
                        put(1, R.drawable.image_no);
                        put(3, R.drawable.image_no);
                        put(5, R.drawable.image_no);
                        put(7, R.drawable.image_no);
                        put(15, R.drawable.image_no);
                    }});
                }});
            }});
            add(2, new SparseArray<ArrayList<SparseIntArray>>(){{
                put(1, new ArrayList<SparseIntArray>(){{
                    add(0, new SparseIntArray(){{
                        put(1, R.drawable.r1axis4offline);
                        put(3, R.drawable.r1axis4offline);
                        put(5, R.drawable.r1axis4offline);
                        put(7, R.drawable.r1axis4ok);
                        put(15, R.drawable.r1axis4block);
                    }});
                    add(1, new SparseIntArray(){{
                        put(1, R.drawable.image_no);
                        put(3, R.drawable.image_no);
                        put(5, R.drawable.image_no);
                        put(7, R.drawable.image_no);
                        put(15, R.drawable.image_no);
                    }});
                }});
                // Example: relayImages.get(2).get(2).get(1).get(7) picks index 2, key 2, the
                // second table and state 7, giving r2axis4ok; with state 3 instead it gives
                // r2axis4offline.
                put(2, new ArrayList<SparseIntArray>(){{
                    add(0, new SparseIntArray(){{
                        put(1, R.drawable.r1axis2offline);
                        put(3, R.drawable.r1axis2offline);
                        put(5, R.drawable.r1axis2offline);
                        put(7, R.drawable.r1axis2ok);
                        put(15, R.drawable.r1axis2block);
                    }});
                    add(1, new SparseIntArray(){{
                        put(1, R.drawable.r2axis4offline);
                        put(3, R.drawable.r2axis4offline);
                        put(5, R.drawable.r2axis4offline);
                        put(7, R.drawable.r2axis4ok);
                        put(15, R.drawable.r2axis4block);
                    }});
                }});
            }});
            add(3, new SparseArray<ArrayList<SparseIntArray>>(){{
                put(1, new ArrayList<SparseIntArray>(){{
                    add(0, new SparseIntArray(){{
                        put(1, R.drawable.r1axis4offline);
                        put(3, R.drawable.r1axis4offline);
                        put(5, R.drawable.r1axis4offline);
                        put(7, R.drawable.r1axis4ok);
                        put(15, R.drawable.r1axis4block);
                    }});
                    add(1, new SparseIntArray(){{
                        put(1, R.drawable.image_no);
                        put(3, R.drawable.image_no);
                        put(5, R.drawable.image_no);
                        put(7, R.drawable.image_no);
                        put(15, R.drawable.image_no);
                    }});
                }});
                put(2, new ArrayList<SparseIntArray>(){{
                    add(0, new SparseIntArray(){{
                        put(1, R.drawable.r1axis3offline);
                        put(3, R.drawable.r1axis3offline);
                        put(5, R.drawable.r1axis3offline);
                        put(7, R.drawable.r1axis3ok);
                        put(15, R.drawable.r1axis3block);
                    }});
                    add(1, new SparseIntArray(){{
                        put(1, R.drawable.r2axis4offline);
                        put(3, R.drawable.r2axis4offline);
                        put(5, R.drawable.r2axis4offline);
                        put(7, R.drawable.r2axis4ok);
                        put(15, R.drawable.r2axis4block);
                    }});
                }});
            }});
            add(4, new SparseArray<ArrayList<SparseIntArray>>(){{
                put(1, new ArrayList<SparseIntArray>(){{
                    add(0, new SparseIntArray(){{
                        put(1, R.drawable.r1axis5offline);
                        put(3, R.drawable.r1axis5offline);
                        put(5, R.drawable.r1axis5offline);
                        put(7, R.drawable.r1axis5ok);
                        put(15, R.drawable.r1axis5block);
                    }});
                    add(1, new SparseIntArray(){{
                        put(1, R.drawable.image_no);
                        put(3, R.drawable.image_no);
                        put(5, R.drawable.image_no);
                        put(7, R.drawable.image_no);
                        put(15, R.drawable.image_no);
                    }});
                }});
                put(2, new ArrayList<SparseIntArray>(){{
                    add(0, new SparseIntArray(){{
                        put(1, R.drawable.r1axis4offline);
                        put(3, R.drawable.r1axis4offline);
                        put(5, R.drawable.r1axis4offline);
                        put(7, R.drawable.r1axis4ok);
                        put(15, R.drawable.r1axis4block);
                    }});
                    add(1, new SparseIntArray(){{
                        put(1, R.drawable.r2axis5offline);
                        put(3, R.drawable.r2axis5offline);
                        put(5, R.drawable.r2axis5offline);
                        put(7, R.drawable.r2axis5ok);
                        put(15, R.drawable.r2axis5block);
                    }});
                }});
            }});
            // Index 5 matches index 4 under key 2 but has no images under key 1.
            add(5, new SparseArray<ArrayList<SparseIntArray>>(){{
                put(1, new ArrayList<SparseIntArray>(){{
                    add(0, new SparseIntArray(){{
                        put(1, R.drawable.image_no);
                        put(3, R.drawable.image_no);
                        put(5, R.drawable.image_no);
                        put(7, R.drawable.image_no);
                        put(15, R.drawable.image_no);
                    }});
                    add(1, new SparseIntArray(){{
                        put(1, R.drawable.image_no);
                        put(3, R.drawable.image_no);
                        put(5, R.drawable.image_no);
                        put(7, R.drawable.image_no);
                        put(15, R.drawable.image_no);
                    }});
                }});
                put(2, new ArrayList<SparseIntArray>(){{
                    add(0, new SparseIntArray(){{
                        put(1, R.drawable.r1axis4offline);
                        put(3, R.drawable.r1axis4offline);
                        put(5, R.drawable.r1axis4offline);
                        put(7, R.drawable.r1axis4ok);
                        put(15, R.drawable.r1axis4block);
                    }});
                    add(1, new SparseIntArray(){{
                        put(1, R.drawable.r2axis5offline);
                        put(3, R.drawable.r2axis5offline);
                        put(5, R.drawable.r2axis5offline);
                        put(7, R.drawable.r2axis5ok);
                        put(15, R.drawable.r2axis5block);
                    }});
                }});
            }});
        }};

    /**
     * Three tables, each keyed 0 to 3, where keys 0 and 1 share one image;
     * beaconNumberIcons.get(1).get(2) gives ic_beacon_number_2_1. A list index past 2 throws
     * IndexOutOfBoundsException.
     */
    public final ArrayList<SparseIntArray> beaconNumberIcons = new ArrayList<SparseIntArray>(){{
            add(0, new SparseIntArray(){{
                put(0, R.drawable.ic_beacon_number_1_2);
                put(1, R.drawable.ic_beacon_number_1_2);
                put(2, R.drawable.ic_beacon_number_1_1);
                put(3, R.drawable.ic_beacon_number_1);
            }});
            add(1, new SparseIntArray(){{
                put(0, R.drawable.ic_beacon_number_2_2);
                put(1, R.drawable.ic_beacon_number_2_2);
                put(2, R.drawable.ic_beacon_number_2_1);
                put(3, R.drawable.ic_beacon_number_2);
            }});
            add(2, new SparseIntArray(){{
                put(0, R.drawable.ic_beacon_number_3_2);
                put(1, R.drawable.ic_beacon_number_3_2);
                put(2, R.drawable.ic_beacon_number_3_1);
                put(3, R.drawable.ic_beacon_number_3);
            }});
        }};

    /**
     * Two tables with the same key set and sharing as relayImages: 1, 3 and 5 give one image, 7
     * and 15 each their own; keys such as 0 or 2 yield 0.
     */
    public final ArrayList<SparseIntArray> relayIcons = new ArrayList<SparseIntArray>(){{
            add(0, new SparseIntArray(){{
                put(1, R.drawable.relay_1_3);
                put(3, R.drawable.relay_1_3);
                put(5, R.drawable.relay_1_3);
                put(7, R.drawable.relay_1_7);
                put(15, R.drawable.relay_1_15);
            }});
            add(1, new SparseIntArray(){{
                put(1, R.drawable.relay_2_3);
                put(3, R.drawable.relay_2_3);
                put(5, R.drawable.relay_2_3);
                put(7, R.drawable.relay_2_7);
                put(15, R.drawable.relay_2_15);
            }});
        }};

    /**
     * Only keys 0, 1, 3 and 7 are present, with 0 and 1 sharing the offline image; 2, 4, 5, 6 or
     * any other key yields 0.
     */
    public final SparseIntArray rhmIcons = new SparseIntArray(){{
                put(0, R.drawable.rhm_offline);
                put(1, R.drawable.rhm_offline);
                put(3, R.drawable.rhm_online);
                put(7, R.drawable.rhm_blocked);
        }};

    /**
     * Keyed by language code, with "iw" reusing the English background. A code not listed returns
     * null from HashMap.get, which throws NullPointerException if assigned to an int, so callers
     * need a null check or a default.
     */
    public final HashMap<String, Integer> languageFlags = new HashMap<String, Integer>(){{
            put("ru", R.drawable.background_main_ru);
            put("en", R.drawable.background_main_en);
            put("iw", R.drawable.background_main_en);
        }};

    /**
     * Instance fields such as this one are read through getInstance(), while the static values
     * below are read on the class itself.
     */
    public int lengthOffset = 1;
    /**
     * These static values are public and not final, so any class can change them, and the change
     * is seen process-wide.
     */
    public static int dataOffset = 4;
    /**
     * frameOverhead 6 equals dataOffset 4 plus crcLength 2; it is a literal, not computed, so a
     * change to either needs a matching edit here to keep the sum.
     */
    public static int frameOverhead = 6;
    /**
     * uuidDataOffset 6 equals uuidOffset 4 plus uuidLength 2, and uuidFrameOverhead 8 equals
     * frameOverhead 6 plus uuidLength 2; each is a separate literal, so editing uuidLength or
     * frameOverhead leaves these unchanged.
     */
    public static int uuidDataOffset = 6;
    public static int uuidFrameOverhead = 8;
    public static int maxChunkSize = 20;

    /**
     * codeOffset 3 sits between lengthOffset 1 and dataOffset 4, and uuidOffset 4 equals
     * dataOffset 4; these are instance fields, so they are read through getInstance() while
     * dataOffset is read on the class.
     */
    public int codeOffset = 3;
    public int startByteOffset = 0;
    public int uuidOffset = 4;
    public int uuidLength = 2;
    public int crcLength = 2;

    // preference keys of SessionManager's "AndroidBLE" file
    public final String DEVICE_ADR = "DEVICE_ADR";
    /**
     * Each key's text equals its field name, so a value written under one key is read back only
     * while that literal stays the same.
     */
    public final String DEVICE_NAME = "DEVICE_NAME";
    public final String SAVED_DEVICES = "SAVED_DEVICES";
    public final String DEVICE_STATE = "DEVICE_STATE";

    /**
     * final fixes only the array reference; its four elements, 7 down to 4, can still be
     * overwritten by any class, and such a write is seen process-wide.
     */
    public final static int[] lengthBitIndices = new int[]{7, 6, 5, 4};

    /**
     * Static, so it is parsed when the class is initialized and usable without getInstance();
     * UUID.fromString throws IllegalArgumentException on a malformed string, which would surface
     * as an error initializing Units.
     */
    final static public UUID notifyUuid = UUID.fromString("00004001-cb9e-c5be-2316-6278917f8a2f");
    /**
     * The remaining UUIDs are instance fields, parsed when the singleton is built; serviceUuid,
     * notifyUuid and writeUuid share every group but the first.
     */
    final public UUID serviceUuid = UUID.fromString("00000004-cb9e-c5be-2316-6278917f8a2f");
    final public UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    final public UUID writeUuid = UUID.fromString("00004002-cb9e-c5be-2316-6278917f8a2f");
}
