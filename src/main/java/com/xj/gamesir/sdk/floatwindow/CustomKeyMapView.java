/*
 * Builds the floating key-mapping panel in code and owns the saved mapping from a source key code
 * to a list of target codes. The map lives in one static LinkedHashMap shared by every view and
 * caller; getKeyMaps(Context) reloads it from SharedPreferences, and every change through addKey
 * or ResetKeyMap writes the whole map back as JSON. The panel shows one row per source key:
 * tapping a row selects it, and tapping a target button replaces that row's targets with the
 * single chosen key. The same preferences file also holds the enable switch, a skill limit and
 * per-key display labels.
 */
package com.xj.gamesir.sdk.floatwindow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xj.gamesir.sdk.model.GamesirButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义按键映射窗口（代码构建的界面），以及保存在SharedPreferences中的映射表。
 * 映射表把一个源按键码对应到一组目标按键码；默认（及重置后）每个按键和虚拟摇杆码都对应到自身。
 */
public class CustomKeyMapView extends LinearLayout {

    // 摇杆整体为一个虚拟按键
    public static boolean simplify = false;
    // 左右摇杆整体各为一个虚拟按键
    public static boolean simplify2 = false;

    private static final String PREFS_NAME = "gamesir_keymap";
    // CodeReceiverHelper使用的虚拟摇杆码及其名字
    private static final int[] STICK_CODES = { 131072, 262144, 1048576, 2097152, 4194304, 8388608,
            16777216, 33554432, 67108864, 134217728 };
    /**
     * Same length and order as STICK_CODES: keyName labels each code with the name at the same
     * index.
     */
    private static final String[] STICK_NAMES = { "L-STICK", "R-STICK", "LS-LEFT", "LS-UP", "LS-RIGHT",
            "LS-DOWN", "RS-LEFT", "RS-UP", "RS-RIGHT", "RS-DOWN" };

    /**
     * Insertion order is kept, which fixes the order of rows in the panel; it is empty until
     * loaded or reset.
     */
    private static Map<Integer, List<Integer>> keyMaps = new LinkedHashMap<Integer, List<Integer>>();

    private Context mContext;
    private LinearLayout rowsLayout;
    /**
     * -1 means no row is selected; target buttons do nothing until a row is picked.
     */
    private int selectedKey = -1;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 加载保存的映射表，没有时为默认映射
     */
    public static Map<Integer, List<Integer>> getKeyMaps(Context context) {
        // Cleared first so a reload never mixes old and saved entries.
        keyMaps.clear();
        String saved = getPrefs(context).getString("key_maps", null);
        if (saved == null) {
            // First use: builds and saves the defaults.
            ResetKeyMap(context);
            return keyMaps;
        }
        try {
            JSONObject obj = new JSONObject(saved);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray array = obj.getJSONArray(key);
                List<Integer> targets = new ArrayList<Integer>();
                for (int i = 0; i < array.length(); i++) {
                    targets.add(array.getInt(i));
                }
                // JSON object keys are strings, so the code is parsed back to an int.
                keyMaps.put(Integer.parseInt(key), targets);
            }
        } catch (JSONException e) {
            // Malformed JSON falls back to the defaults, which also overwrites the bad saved
            // value; ResetKeyMap clears any entries parsed before the error.
            ResetKeyMap(context);
        }
        return keyMaps;
    }

    /**
     * @return 源按键当前的目标列表，没有该按键时为null
     */
    public static List<Integer> getKeyMaps(int keyCode) {
        return keyMaps.get(keyCode);
    }

    private static void saveKeyMaps(Context context) {
        JSONObject obj = new JSONObject();
        try {
            for (Map.Entry<Integer, List<Integer>> entry : keyMaps.entrySet()) {
                obj.put(String.valueOf(entry.getKey()), new JSONArray(entry.getValue()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit writes synchronously, so the map is stored when this returns; the whole map is
        // rewritten each time.
        getPrefs(context).edit().putString("key_maps", obj.toString()).commit();
    }

    /**
     * 给源按键追加一个目标并保存
     */
    public static void addKey(Context context, int keyCode, int targetCode) {
        // Appends, so repeated calls give one source several targets; duplicates are kept.
        List<Integer> targets = keyMaps.get(keyCode);
        if (targets == null) {
            targets = new ArrayList<Integer>();
            keyMaps.put(keyCode, targets);
        }
        targets.add(targetCode);
        saveKeyMaps(context);
    }

    /**
     * 恢复默认映射：每个按键和虚拟摇杆码对应到自身
     */
    public static void ResetKeyMap(Context context) {
        keyMaps.clear();
        // Identity entries: each key maps only to itself, buttons first, then stick codes, which
        // sets the row order.
        for (GamesirButton button : GamesirButton.values()) {
            List<Integer> targets = new ArrayList<Integer>();
            targets.add(button.value());
            keyMaps.put(button.value(), targets);
        }
        for (int code : STICK_CODES) {
            List<Integer> targets = new ArrayList<Integer>();
            targets.add(code);
            keyMaps.put(code, targets);
        }
        saveKeyMaps(context);
    }

    public static boolean getCustMapEnabled(Context context) {
        return getPrefs(context).getBoolean("cust_map_enabled", false);
    }

    public static void enableCustMap(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean("cust_map_enabled", enabled).commit();
    }

    public static void saveMaxSkillNum(Context context, int maxSkillNum) {
        getPrefs(context).edit().putInt("max_skill_num", maxSkillNum).commit();
    }

    /**
     * @return 保存的最大技能数，没有保存时不限
     */
    public static int loadMaxSkillNum(Context context) {
        // Integer.MAX_VALUE when nothing was saved.
        return getPrefs(context).getInt("max_skill_num", Integer.MAX_VALUE);
    }

    /**
     * 设置窗口中显示的按键标签
     */
    public static void setKeyTag(Context context, int keyCode, String tag) {
        getPrefs(context).edit().putString("tag_" + keyCode, tag).commit();
    }

    public static void resetKeyTag(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // Takes the key set from a separate getAll snapshot and removes every tag_ entry in one
        // commit, so labels fall back to keyName.
        for (String key : getPrefs(context).getAll().keySet()) {
            if (key.startsWith("tag_")) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    private static String keyName(int keyCode) {
        for (GamesirButton button : GamesirButton.values()) {
            if (button.value() == keyCode) {
                // Drops the first seven characters, the length of BUTTON_: BUTTON_A becomes A.
                return button.name().substring("BUTTON_".length());
            }
        }
        for (int i = 0; i < STICK_CODES.length; i++) {
            if (STICK_CODES[i] == keyCode) {
                return STICK_NAMES[i];
            }
        }
        // Codes that are neither a button nor a stick code show as their decimal value.
        return String.valueOf(keyCode);
    }

    public CustomKeyMapView(final Context context) {
        super(context);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.parseColor("#E0211b1a"));
        setPadding(20, 20, 20, 20);

        TextView title = new TextView(context);
        title.setText("自定义按键：选择一行，再点击目标按键");
        title.setTextColor(Color.WHITE);
        addView(title);

        // 每个源按键一行：标签 -> 目标
        ScrollView scrollView = new ScrollView(context);
        rowsLayout = new LinearLayout(context);
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rowsLayout);
        // Weight 1 with height 0 lets the row list take all space left by the title, target strip
        // and bottom bar.
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // 可选的目标按键
        HorizontalScrollView targetScroll = new HorizontalScrollView(context);
        LinearLayout targetLayout = new LinearLayout(context);
        // Only GamesirButton values are offered as targets; stick codes can be sources but cannot
        // be chosen here.
        for (final GamesirButton button : GamesirButton.values()) {
            Button targetButton = new Button(context);
            targetButton.setText(keyName(button.value()));
            targetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedKey == -1) {
                        return;
                    }
                    // Clears then adds, so a tap in the panel always leaves exactly one target;
                    // the selected key exists in the map because rows come from it.
                    keyMaps.get(selectedKey).clear();
                    addKey(mContext, selectedKey, button.value());
                    refreshRows();
                }
            });
            targetLayout.addView(targetButton);
        }
        targetScroll.addView(targetLayout);
        addView(targetScroll);

        LinearLayout bottomLayout = new LinearLayout(context);
        bottomLayout.setGravity(Gravity.CENTER);
        Button resetButton = new Button(context);
        resetButton.setText("重置");
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores and saves the defaults; the selection is kept.
                ResetKeyMap(mContext);
                refreshRows();
            }
        });
        bottomLayout.addView(resetButton);
        Button closeButton = new Button(context);
        closeButton.setText("关闭");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is handed to MyWindowManager, which owns the window.
                MyWindowManager.removeKeyMapWindow(mContext);
            }
        });
        bottomLayout.addView(closeButton);
        addView(bottomLayout);

        // Rows reflect whatever keyMaps holds now; if it was never loaded, the list is empty.
        refreshRows();
    }

    /**
     * 按映射表重建各行，选中的行高亮
     */
    private void refreshRows() {
        // Every change rebuilds all rows rather than patching one.
        rowsLayout.removeAllViews();
        SharedPreferences prefs = getPrefs(mContext);
        for (final Map.Entry<Integer, List<Integer>> entry : keyMaps.entrySet()) {
            LinearLayout row = new LinearLayout(mContext);
            row.setTag(entry.getKey());
            row.setClickable(true);
            row.setBackgroundColor(entry.getKey() == selectedKey ? Color.parseColor("#FFFD8900") : Color.TRANSPARENT);

            TextView label = new TextView(mContext);
            // A saved tag_ label takes the place of the built-in name.
            label.setText(prefs.getString("tag_" + entry.getKey(), keyName(entry.getKey())));
            label.setTextColor(Color.WHITE);
            row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            // Example: a source mapped to A and B shows -> A B.
            StringBuilder targets = new StringBuilder("->");
            for (int target : entry.getValue()) {
                targets.append(' ').append(keyName(target));
            }
            TextView targetText = new TextView(mContext);
            targetText.setText(targets.toString());
            targetText.setTextColor(Color.WHITE);
            row.addView(targetText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selecting only redraws to move the highlight; nothing is saved.
                    selectedKey = entry.getKey();
                    refreshRows();
                }
            });
            rowsLayout.addView(row);
        }
    }
}
