/*
 * Launches DevilActivity screens from JSON projects built in this class and checks the views each
 * node becomes, by reading the view tree after the screen's on-create script fills data. Each test
 * starts a project through Phone.startProject, finds views by node name through the WildCardMeta
 * tagged on the main root view, and changes data or fires clicks and touches. After each change it
 * runs the main looper through idle before reading the views again, so posted work and re-binding
 * have finished. Three projects are used: the full kinds project, a plain one for layers given
 * without optional keys, and a rules one for edge cases of mapping, progress taps and web tokens.
 */
package kr.co.ralnodor.devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.jsibbold.zoomage.ZoomageView;
import com.google.android.material.imageview.ShapeableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import host.Phone;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilWebView;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;

/**
 * Every view kind of a screen built from JSON, started from the stand-in server's project,
 * read back from the view tree after the screen's script binds its data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenKindsTest {

    /** One block holding a node of every kind, and a splash screen whose script fills the data. */
    static String project() {
        // The project JSON links by id. The block map names each block, cloudJsonMap holds each
        // block's node tree under the same id, and the screen marked splash lists block
        // 1700000000611 as its only entry and runs SCRIPT on create. LAYERS and SCRIPT are pasted
        // in without escaping, so SCRIPT must hold no double quote or backslash, and LAYERS must
        // be a comma-separated run of node objects that fits inside the "layers" array.
        return "{\"project\": {\"name\": \"Kinds\", \"host\": \"https://sample-api.example\", \"web_host\": \"https://sample.example\", \"declared\": {}},\n"
                + "\"block\": {\"1700000000611\": {\"name\": \"kinds\"}, \"1700000000612\": {\"name\": \"morph_to\"}},\n"
                + "\"cloudJsonMap\": {\"1700000000611\": {\"name\": \"kinds\", \"_class\": \"group\", \"frame\": {\"x\": 0, \"y\": 0, \"w\": 360, \"h\": 2200}, \"backgroundColor\": \"#FFFFFF\", \"layers\": [\n"
                + LAYERS + "]},\n"
                + "  \"1700000000612\": {\"name\": \"morph_to\", \"_class\": \"group\", \"frame\": {\"x\": 0, \"y\": 0, \"w\": 100, \"h\": 80}, \"backgroundColor\": \"#0088FF\"}},\n"
                + "\"tabletCloudJsonMap\": {}, \"landscapeCloudJsonMap\": {}, \"tabletLandscapeCloudJsonMap\": {},\n"
                + "\"screenMap\": {\"1700000000621\": {\"name\": \"kinds\", \"splash\": true, \"list\": [{\"block_id\": \"1700000000611\"}],\n"
                + "  \"javascript_on_create\": \"" + SCRIPT + "\"}}}";
    }

    /**
     * Every value the LAYERS nodes map by key is set here before the first bind. Examples are rate
     * 25 for the quarter-length progress bars, score 3.5 for three full stars and a half star, and
     * three fruits for each repeat list.
     */
    static final String SCRIPT = "data.title = 'Screen kinds'; data.clickText = 'none'; data.box_desc = 'Counter box'; data.name = 'Kim';"
            + " data.img = 'https://img.assets.example/art/orange.png'; data.rate = 25; data.hide = 'N'; data.bg_color = '#00FF00';"
            + " data.qr_text = 'HELLO-123'; data.web_url = 'https://sample.example/page'; data.video_url = 'https://sample.example/v.mp4';"
            + " data.icon_name = 'https://img.assets.example/art/empty.json'; data.fruits = [{name:'apple'},{name:'banana'},{name:'cherry'}];"
            + " data.tabs = [{name:'One'},{name:'Two'}]; data.score = 3.5; data.memo = 'hello memo'; data.fg_color = '#FF0000'; data.picked = 'nothing';";

    /**
     * Nodes refer to one another by name through keys such as targetNode, select3, vp and the
     * trigger and click scripts, so renaming a node means renaming every reference in this text
     * and in the tests' view(...) lookups. The bad_color node is meant to fail, and
     * boxStylingClickAndABadColour depends on it.
     */
    static final String LAYERS = """
            {"name":"box","_class":"group","frame":{"x":10,"y":10,"w":150,"h":60},"padding":{"paddingLeft":4,"paddingTop":4,"paddingRight":4,"paddingBottom":4},"margin":{"marginRight":6,"marginBottom":2},"backgroundColor":"#336699","borderColor":"#FF0000","borderWidth":2,"borderRound":true,"borderRoundCorner":8,"shadow":{"offsetX":2,"offsetY":2,"blurRadius":4,"color":"#55000000"},"alpha":0.5,"rotation":3.14159,"clickJavascript":"data.clicks = (data.clicks || 0) + 1; data.clickText = 'clicked ' + data.clicks; Jevil.update();","longClickJavascript":"data.clickText = 'long'; Jevil.update();","accessibility":"box_desc","layers":[{"name":"box_label","_class":"text","frame":{"x":4,"y":4,"w":140,"h":20},"textSpec":{"text":"box","textColor":"#FFFFFF","textSize":12,"alignment":3},"textContent":"clickText"}]},
            {"name":"grad","_class":"group","frame":{"x":170,"y":10,"w":100,"h":60},"backgroundGradient":{"fromX":0,"fromY":0,"toX":1,"toY":1,"fromColor":"#FF0000","toColor":"#0000FF"},"linearEffect":{"radius":4,"color":"#FF00FF"},"isFlippedHorizontal":true},
            {"name":"title","_class":"text","frame":{"x":10,"y":80,"w":300,"h":30,"max_width":200},"textSpec":{"text":"title","textColor":"#222222","textSize":16,"alignment":3},"textContent":"title","dynamicTextSize":"big"},
            {"name":"fixed_text","_class":"text","frame":{"x":10,"y":110,"w":300,"h":20},"textSpec":{"text":"Fixed text","textColor":"#222222","textSize":12,"alignment":17}},
            {"name":"clock","_class":"text","frame":{"x":10,"y":130,"w":100,"h":30},"timer":true,"textSpec":{"text":"00:05","textColor":"#222222","textSize":14}},
            {"name":"name_input","_class":"group","frame":{"x":10,"y":170,"w":200,"h":40},"input":{"select3":"name"},"textSpec":{"text":"Your name","textColor":"#222222","textSize":14}},
            {"name":"photo","_class":"group","frame":{"x":10,"y":220,"w":60,"h":60},"imageContent":"img","borderColor":"#000000","borderWidth":1,"borderRound":true,"borderRoundCorner":10},
            {"name":"zoom","_class":"group","frame":{"x":80,"y":220,"w":60,"h":60},"imageContent":"img","zoomable":true},
            {"name":"local","_class":"group","frame":{"x":150,"y":220,"w":60,"h":60},"localImageContent":"https://img.assets.example/art/orange.png"},
            {"name":"res","_class":"group","frame":{"x":220,"y":220,"w":40,"h":40},"imageContentResource":"res_id"},
            {"name":"icon","_class":"group","frame":{"x":270,"y":220,"w":40,"h":40},"icon":"icon_name"},
            {"name":"qr","_class":"group","frame":{"x":10,"y":290,"w":80,"h":80},"qrcode":{"code":"qr_text","type":"qr"}},
            {"name":"bar","_class":"group","frame":{"x":100,"y":290,"w":160,"h":60},"qrcode":{"code":"qr_text","type":"bar"}},
            {"name":"video","_class":"group","frame":{"x":10,"y":380,"w":160,"h":90},"video":{"videoUrl":"video_url","previewUrl":"img","autoPlay":"N"}},
            {"name":"web","_class":"group","frame":{"x":180,"y":380,"w":160,"h":90},"web":{"url":"web_url"}},
            {"name":"lottie","_class":"group","frame":{"x":10,"y":480,"w":60,"h":60},"lottie":{"url":"https://img.assets.example/art/empty.json","autoStart":"N","infinite":"Y"}},
            {"name":"chk","_class":"group","frame":{"x":80,"y":480,"w":40,"h":40},"checkbox":{"select3":"chk_on","select4":"chk_off","select5":"agree","select7":"N"},"layers":[{"name":"chk_on","_class":"text","frame":{"x":0,"y":0,"w":40,"h":40},"textSpec":{"text":"ON","textColor":"#000000","textSize":12}},{"name":"chk_off","_class":"text","frame":{"x":0,"y":0,"w":40,"h":40},"textSpec":{"text":"OFF","textColor":"#000000","textSize":12}}]},
            {"name":"prog_box","_class":"group","frame":{"x":130,"y":480,"w":200,"h":60},"layers":[{"name":"prog_bg","_class":"group","frame":{"x":0,"y":0,"w":200,"h":10},"backgroundColor":"#EEEEEE"},{"name":"prog_bar","_class":"group","frame":{"x":0,"y":0,"w":200,"h":10},"backgroundColor":"#00AA00","progress":{"select3":"prog_bg","select4":"rate","select8":"horizontal"}},{"name":"vprog_bg","_class":"group","frame":{"x":0,"y":20,"w":10,"h":40},"backgroundColor":"#EEEEEE"},{"name":"vprog_bar","_class":"group","frame":{"x":0,"y":20,"w":10,"h":40},"backgroundColor":"#00AA00","progress":{"select3":"vprog_bg","select4":"rate","select8":"vertical"}},{"name":"rprog_bg","_class":"group","frame":{"x":20,"y":20,"w":40,"h":40}},{"name":"rprog_bar","_class":"group","frame":{"x":20,"y":20,"w":40,"h":40},"borderColor":"#0000FF","borderWidth":4,"progress":{"select3":"rprog_bg","select4":"rate","select8":"round"}}]},
            {"name":"hide_me","_class":"text","frame":{"x":10,"y":550,"w":100,"h":20},"hiddenCondition":"hide == 'Y'","textSpec":{"text":"Hidden when hide","textColor":"#000000","textSize":12}},
            {"name":"show_me","_class":"text","frame":{"x":120,"y":550,"w":100,"h":20},"showCondition":"hide == 'Y'","textSpec":{"text":"Shown when hide","textColor":"#000000","textSize":12}},
            {"name":"painted","_class":"group","frame":{"x":230,"y":550,"w":100,"h":20},"backgroundColor":"#FFFFFF","colorMapping":{"b":"bg_color"}},
            {"name":"bad_color","_class":"group","frame":{"x":10,"y":580,"w":20,"h":20},"backgroundColor":"#NOTACOLOR","layers":[{"name":"inside_bad","_class":"text","frame":{"x":0,"y":0,"w":20,"h":20},"textSpec":{"text":"never","textColor":"#000000","textSize":12}}]},
            {"name":"right_list","_class":"group","frame":{"x":10,"y":620,"w":340,"h":30},"arrayContent":{"targetNode":"r_item","targetJson":"fruits","repeatType":"0"},"layers":[{"name":"r_item","_class":"group","frame":{"x":0,"y":0,"w":60,"h":30},"clickJavascript":"data.picked = thisData.name; Jevil.update();","layers":[{"name":"r_item_t","_class":"text","frame":{"x":0,"y":0,"w":60,"h":30},"textSpec":{"text":"r_item_t","textColor":"#000000","textSize":12},"textContent":"name"}]}]},
            {"name":"bottom_list","_class":"group","frame":{"x":10,"y":660,"w":340,"h":100},"arrayContent":{"targetNode":"b_item","targetJson":"fruits","repeatType":"1"},"layers":[{"name":"b_item","_class":"group","frame":{"x":0,"y":0,"w":100,"h":25},"clickJavascript":"data.picked = thisData.name; Jevil.update();","layers":[{"name":"b_item_t","_class":"text","frame":{"x":0,"y":0,"w":100,"h":25},"textSpec":{"text":"b_item_t","textColor":"#000000","textSize":12},"textContent":"name"}]}]},
            {"name":"grid_list","_class":"group","frame":{"x":10,"y":770,"w":340,"h":80},"arrayContent":{"targetNode":"g_item","targetJson":"fruits","repeatType":"2","col":3},"layers":[{"name":"g_item","_class":"group","frame":{"x":0,"y":0,"w":110,"h":30},"clickJavascript":"data.picked = thisData.name; Jevil.update();","layers":[{"name":"g_item_t","_class":"text","frame":{"x":0,"y":0,"w":110,"h":30},"textSpec":{"text":"g_item_t","textColor":"#000000","textSize":12},"textContent":"name"}]}]},
            {"name":"pager","_class":"group","frame":{"x":10,"y":860,"w":340,"h":60},"arrayContent":{"targetNode":"p_item","targetJson":"fruits","repeatType":"3"},"layers":[{"name":"p_item","_class":"group","frame":{"x":0,"y":0,"w":340,"h":60},"clickJavascript":"data.picked = thisData.name; Jevil.update();","layers":[{"name":"p_item_t","_class":"text","frame":{"x":0,"y":0,"w":340,"h":60},"textSpec":{"text":"p_item_t","textColor":"#000000","textSize":12},"textContent":"name"}]}],"triggerMap":{"viewPagerChanged":["setText(pager_state, picked)"]}},
            {"name":"pager_dots","_class":"group","frame":{"x":10,"y":925,"w":100,"h":10},"pagecontrol":{"select3":"pager","select4":3,"select5":4,"select6":"#000000","select7":"#FFFFFF","select8":"#000000"}},
            {"name":"pager_num","_class":"text","frame":{"x":120,"y":925,"w":60,"h":20},"pagecontrol":{"select3":"pager","select9":"number"},"textSpec":{"text":"1 / 1","textColor":"#000000","textSize":12}},
            {"name":"pager_state","_class":"text","frame":{"x":200,"y":925,"w":100,"h":20},"textSpec":{"text":"state","textColor":"#000000","textSize":12}},
            {"name":"hlist","_class":"group","frame":{"x":10,"y":950,"w":340,"h":40},"arrayContent":{"targetNode":"h_item","targetJson":"fruits","repeatType":"4","margin":4},"layers":[{"name":"h_item","_class":"group","frame":{"x":0,"y":0,"w":80,"h":40},"clickJavascript":"data.picked = thisData.name; Jevil.update();","layers":[{"name":"h_item_t","_class":"text","frame":{"x":0,"y":0,"w":80,"h":40},"textSpec":{"text":"h_item_t","textColor":"#000000","textSize":12},"textContent":"name"}]}]},
            {"name":"vlist","_class":"group","frame":{"x":10,"y":1000,"w":340,"h":200},"arrayContent":{"targetNode":"v_item","targetJson":"fruits","repeatType":"5","sticky":"v_sticky","pullToRefresh":"Y","pullToRefreshJavascript":"data.refreshed = 'Y'; Jevil.update();"},"layers":[{"name":"v_sticky","_class":"group","frame":{"x":0,"y":0,"w":340,"h":20},"backgroundColor":"#FFFF00","layers":[{"name":"v_sticky_t","_class":"text","frame":{"x":0,"y":0,"w":340,"h":20},"textSpec":{"text":"Sticky","textColor":"#000000","textSize":12}}]},{"name":"v_item","_class":"group","frame":{"x":0,"y":0,"w":340,"h":40},"clickJavascript":"data.picked = thisData.name; Jevil.update();","layers":[{"name":"v_item_t","_class":"text","frame":{"x":0,"y":0,"w":340,"h":40},"textSpec":{"text":"v_item_t","textColor":"#000000","textSize":12},"textContent":"name"}]}]},
            {"name":"tag_list","_class":"group","frame":{"x":10,"y":1210,"w":340,"h":80},"arrayContent":{"targetNode":"t_item","targetJson":"fruits","repeatType":"6"},"layers":[{"name":"t_item","_class":"group","frame":{"x":0,"y":0,"w":70,"h":24},"clickJavascript":"data.picked = thisData.name; Jevil.update();","layers":[{"name":"t_item_t","_class":"text","frame":{"x":0,"y":0,"w":70,"h":24},"textSpec":{"text":"t_item_t","textColor":"#000000","textSize":12},"textContent":"name"}]}]},
            {"name":"tabs","_class":"group","frame":{"x":10,"y":1300,"w":340,"h":40},"strip":{"offnode":"tab_off","onnode":"tab_on","underline":"tab_line","listJson":"tabs","textJson":"name","vp":"pager"},"layers":[{"name":"tab_off","_class":"group","frame":{"x":0,"y":0,"w":80,"h":40},"layers":[{"name":"tab_off_t","_class":"text","frame":{"x":0,"y":0,"w":80,"h":40},"textSpec":{"text":"off","textColor":"#000000","textSize":12}}]},{"name":"tab_on","_class":"group","frame":{"x":0,"y":0,"w":80,"h":40},"layers":[{"name":"tab_on_t","_class":"text","frame":{"x":0,"y":0,"w":80,"h":40},"textSpec":{"text":"on","textColor":"#000000","textSize":12}},{"name":"tab_line","_class":"group","frame":{"x":0,"y":38,"w":80,"h":2},"backgroundColor":"#FF0000"}]}]},
            {"name":"seen_node","_class":"text","frame":{"x":10,"y":1350,"w":100,"h":20},"textSpec":{"text":"impressed","textColor":"#000000","textSize":12},"trigger":{"nodeImpressed":["setValue(seen, 'Y')","update(seen_label)"]}},
            {"name":"seen_label","_class":"text","frame":{"x":120,"y":1350,"w":100,"h":20},"textSpec":{"text":"seen_label","textColor":"#000000","textSize":12},"textContent":"seen"},
            {"name":"bb","_class":"group","frame":{"x":10,"y":1380,"w":100,"h":10},"extension":{"type":"billboardpager","select3":"pager","select4":3,"select6":"#000000","select7":"#FFFFFF","select8":"#000000"}},
            {"name":"bb_num","_class":"text","frame":{"x":120,"y":1380,"w":60,"h":20},"extension":{"type":"billboardpager","select3":"pager","select9":"number"},"textSpec":{"text":"0 / 0","textColor":"#000000","textSize":12}},
            {"name":"stars","_class":"group","frame":{"x":10,"y":1410,"w":100,"h":20},"extension":{"type":"starRating","select3":5,"select4":"score","select5":"star_full","select6":1,"select7":"star_half","select8":0.5,"select9":"star_empty"},"layers":[{"name":"star_full","_class":"text","frame":{"x":0,"y":0,"w":20,"h":20},"textSpec":{"text":"F","textColor":"#000000","textSize":12}},{"name":"star_half","_class":"text","frame":{"x":0,"y":0,"w":20,"h":20},"textSpec":{"text":"H","textColor":"#000000","textSize":12}},{"name":"star_empty","_class":"text","frame":{"x":0,"y":0,"w":20,"h":20},"textSpec":{"text":"E","textColor":"#000000","textSize":12}}]},
            {"name":"custom_ext","_class":"group","frame":{"x":120,"y":1410,"w":200,"h":60},"extension":{"type":"custom","select3":"script"}},
            {"name":"ext_input","_class":"group","frame":{"x":10,"y":1480,"w":200,"h":40},"extension":{"type":"input","select3":"memo"},"textSpec":{"text":"memo","textColor":"#000000","textSize":12}},
            {"name":"ext_chk","_class":"group","frame":{"x":220,"y":1480,"w":40,"h":40},"extension":{"type":"checkbox","select3":"ext_on","select4":"ext_off","select5":"news","select6":"Y","select7":"N"},"layers":[{"name":"ext_on","_class":"text","frame":{"x":0,"y":0,"w":40,"h":40},"textSpec":{"text":"YES","textColor":"#000000","textSize":12}},{"name":"ext_off","_class":"text","frame":{"x":0,"y":0,"w":40,"h":40},"textSpec":{"text":"NO","textColor":"#000000","textSize":12}}]},
            {"name":"ext_prog_bg","_class":"group","frame":{"x":10,"y":1530,"w":200,"h":10},"backgroundColor":"#DDDDDD"},
            {"name":"ext_prog","_class":"group","frame":{"x":10,"y":1530,"w":200,"h":10},"backgroundColor":"#0000FF","extension":{"type":"progressBar","select3":"ext_prog_bg","select4":"rate"}},
            {"name":"title_color","_class":"text","frame":{"x":10,"y":1550,"w":200,"h":20},"textSpec":{"text":"coloured","textColor":"#000000","textSize":12},"colorMapping":{"f":"fg_color"}},
            {"name":"next_btn","_class":"text","frame":{"x":10,"y":1580,"w":60,"h":20},"textSpec":{"text":"Next","textColor":"#000000","textSize":12},"clickContent":"viewPagerRight(pager)|setValue(picked, 'next')|update(pager_state)"},
            {"name":"prev_btn","_class":"text","frame":{"x":80,"y":1580,"w":60,"h":20},"textSpec":{"text":"Prev","textColor":"#000000","textSize":12},"clickJavascript":"data.picked = 'prev';","trigger":{"nodeClicked":["viewPagerLeft(pager)","setText(pager_state, picked)"]}},
            {"name":"jump_btn","_class":"text","frame":{"x":150,"y":1580,"w":60,"h":20},"textSpec":{"text":"Jump","textColor":"#000000","textSize":12},"clickContent":"viewPagerScroll(pager, '2')|startAnimation(lottie)|Jevil.alert(Custom hello)"},
            {"name":"anim_box","_class":"group","frame":{"x":10,"y":1610,"w":50,"h":50},"backgroundColor":"#FF8800"}
""";

    /**
     * The cast holds only while Phone.startProject returns the launched DevilActivity; every test
     * reads data and views through that activity.
     */
    static DevilActivity start() throws Exception {
        return (DevilActivity) Phone.startProject("1700000000601", project());
    }

    /**
     * The main root view carries the WildCardMeta under StaticConfig.RidwcMeta, and getView finds
     * a node's view by the node's name. A name not found in the JSON fails later as a cast or null
     * error in the caller, not here.
     */
    static View view(Activity a, String name) {
        return ((WildCardMeta) ((DevilActivity) a).getMainWc().getTag(StaticConfig.RidwcMeta)).getView(name);
    }

    /** The text a text node shows, without the zero-width spaces the text rule puts between letters. */
    static String text(Activity a, String name) {
        // Text nodes are read as a ViewGroup whose first child is the TextView, so this works only
        // for nodes built that way.
        return ((TextView) ((ViewGroup) view(a, name)).getChildAt(0)).getText().toString().replace("\u200B", "");
    }

    static void run(DevilActivity a, String script) throws Exception {
        // The script runs against the activity's live data and the main meta. The result callback
        // is ignored, so a failing script shows up only through the asserts that follow. idle(0)
        // then lets work queued by Jevil.update() run before views are read.
        a.getJevil().code(a, script, a.data, (WildCardMeta) a.getMainWc().getTag(StaticConfig.RidwcMeta), (ok, message) -> { });
        idle(0);
    }

    /** Runs the main looper, moving the clock on by ms first. */
    static void idle(long ms) throws Exception {
        // idleFor moves the Robolectric clock forward by ms and runs every main-looper task that
        // falls due, so idle(3000) lets timed work such as auto swipe fire. Phone.settle runs
        // after the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Phone.settle();
    }

    /**
     * Walks the tree depth first and appends each TextView's text with a trailing comma, without
     * zero-width spaces. It descends only into children that are VISIBLE, and the root passed in
     * is not checked. For example, a checkbox whose ON layer is hidden gives "OFF,", so the string
     * reflects what is shown.
     */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText().toString().replace("\u200B", "")).append(",");
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void boxStylingClickAndABadColour() throws Exception {
        // Uses the full kinds project; this test covers the box node's styling, its click and
        // long-click scripts, and the bad_color node.
        DevilActivity a = start();
        WildCardFrameLayout box = (WildCardFrameLayout) view(a, "box");
        // Padding and margin are given in sketch units and scaled to pixels, so only their sign is
        // checked, not a density-dependent number.
        assertTrue(box.getPaddingTop() > 0);
        assertTrue(((FrameLayout.LayoutParams) box.getLayoutParams()).rightMargin > 0);
        assertEquals(0.5f, box.getAlpha(), 0.001f);
        // The JSON rotation 3.14159 is read as radians, so the view rotates by about 180 degrees;
        // the 0.1 tolerance absorbs the truncated pi.
        assertEquals(180f, box.getRotation(), 0.1f);
        assertTrue(box.getBorderRoundCorner() > 0);
        // Colours come back as ARGB ints with full alpha, so "#FF0000" is expected as 0xFFFF0000
        // and "#336699" as 0xFF336699.
        assertEquals(0xFFFF0000, box.getBorderColor());
        assertEquals(0xFF336699, box.getFillcolor());
        // The check is on the parent of the root block "kinds", not on the box itself.
        assertFalse(((ViewGroup) view(a, "kinds").getParent()).getClipChildren());
        // accessibility names the data key box_desc, so the description is the bound value
        // "Counter box", not the key.
        assertEquals("Counter box", box.getContentDescription().toString());
        assertEquals("none", text(a, "box_label"));

        // data.clicks starts undefined, so (undefined || 0) + 1 gives 1 and the label becomes
        // "clicked 1". The long click then overwrites clickText with "long".
        box.performClick();
        idle(0);
        assertEquals("clicked 1", text(a, "box_label"));
        box.performLongClick();
        idle(0);
        assertEquals("long", text(a, "box_label"));

        // "#NOTACOLOR": the node's colour fails, its subtree is left unbuilt and the alert tells why
        assertEquals(0, ((ViewGroup) view(a, "bad_color")).getChildCount());
        // The dialog is matched by its visible text anywhere in its decor view, because the shown
        // dialogs list may hold other dialogs too.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> texts(d.getWindow().getDecorView()).contains("NOTACOLOR")));
    }

    /** A block of plainly given layers: a text without textSpec, star and strip layers without their optional keys, and more. */
    static DevilActivity startPlain() throws Exception {
        // Each layer covers a case left out of LAYERS. stars names a half star select7 "sh" with
        // no such layer and gives no select6. The strip's on node has no underline layer, and the
        // grid asks for innerLine without a lineColor. The amount input uses the number_comma
        // format and the progressBar sets select6. The pager is infinite with auto swipe, the
        // column has a match_h child listed between its siblings, and "far" lies beyond the
        // block's 600 height.
        String layers = """
            [{"name":"bare","_class":"text","frame":{"x":10,"y":10,"w":100,"h":20}},
            {"name":"stars","_class":"group","frame":{"x":10,"y":40,"w":100,"h":20},"extension":{"type":"starRating","select3":5,"select4":"score","select5":"sf","select7":"sh","select9":"se"},"layers":[{"name":"sf","_class":"text","frame":{"x":0,"y":0,"w":20,"h":20},"textSpec":{"text":"F","textColor":"#000000","textSize":12}},{"name":"se","_class":"text","frame":{"x":0,"y":0,"w":20,"h":20},"textSpec":{"text":"E","textColor":"#000000","textSize":12}}]},
            {"name":"tabs","_class":"group","frame":{"x":10,"y":70,"w":340,"h":40},"strip":{"offnode":"tab_off","onnode":"tab_on","underline":"tab_line","listJson":"items","textJson":"name","vp":"pager"},"layers":[{"name":"tab_off","_class":"group","frame":{"x":0,"y":0,"w":80,"h":40},"layers":[{"name":"tab_off_t","_class":"text","frame":{"x":0,"y":0,"w":80,"h":40}}]},{"name":"tab_on","_class":"group","frame":{"x":0,"y":0,"w":80,"h":40}}]},
            {"name":"grid","_class":"group","frame":{"x":10,"y":120,"w":340,"h":60},"arrayContent":{"targetNode":"g","targetJson":"items","repeatType":"2","col":2,"innerLine":"Y"},"layers":[{"name":"g","_class":"group","frame":{"x":0,"y":0,"w":170,"h":30}}]},
            {"name":"amount","_class":"group","frame":{"x":10,"y":190,"w":200,"h":40},"input":{"select3":"amount","select7":"number_comma"},"textSpec":{"text":"amount","textColor":"#000000","textSize":12}},
            {"name":"prog_box","_class":"group","frame":{"x":0,"y":240,"w":360,"h":20},"layers":[{"name":"prog_bg","_class":"group","frame":{"x":20,"y":0,"w":200,"h":10},"backgroundColor":"#EEEEEE"},{"name":"prog","_class":"group","frame":{"x":20,"y":0,"w":200,"h":10},"backgroundColor":"#00AA00","extension":{"type":"progressBar","select3":"prog_bg","select4":"rate","select6":"Y"}}]},
            {"name":"pager","_class":"group","frame":{"x":10,"y":270,"w":340,"h":60},"arrayContent":{"targetNode":"p","targetJson":"items","repeatType":"3","infinite":"Y","autoSwipe":"Y"},"layers":[{"name":"p","_class":"group","frame":{"x":0,"y":0,"w":340,"h":60}}]},
            {"name":"column","_class":"group","frame":{"x":10,"y":340,"w":100,"h":150},"layers":[{"name":"foot","_class":"group","frame":{"x":0,"y":120,"w":100,"h":30}},{"name":"fill","_class":"group","frame":{"x":0,"y":30,"w":100,"h":90},"match_h":true},{"name":"head","_class":"group","frame":{"x":0,"y":0,"w":100,"h":30}}]},
            {"name":"far","_class":"group","frame":{"x":10,"y":5000,"w":100,"h":40}}]""";
        // Phone.project wraps the single block object and the on-create script into a project;
        // here the script sets score 3, rate 10 and three items.
        return (DevilActivity) Phone.startProject("1700000000631", Phone.project("Plain", "plain", new org.json.JSONObject().put("name", "plain").put("_class", "group")
                .put("frame", new org.json.JSONObject("{\"x\":0,\"y\":0,\"w\":360,\"h\":600}")).put("layers", new org.json.JSONArray(layers)),
                "data.score = 3; data.rate = 10; data.items = [{name:'One'},{name:'Two'},{name:'Three'}];"));
    }

    @Test
    public void plainLayersBuildLayOutAndDraw() throws Exception {
        DevilActivity a = startPlain();
        // A text node with no textSpec still shows its own name as text.
        assertEquals("bare", text(a, "bare"));
        // one full star per unit when select6 is not given
        assertEquals("F,F,F,E,E,", texts(view(a, "stars")));
        ViewGroup tabs = (ViewGroup) view(a, "tabs");
        // The strip's tabs end up in its last child, one per entry of data.items, read by the
        // textJson key name.
        assertEquals("One,Two,Three,", texts(tabs.getChildAt(tabs.getChildCount() - 1)));
        // a layer below the screen of a fitted block keeps a height of 0
        assertEquals(0, view(a, "far").getLayoutParams().height);

        // the grid draws its inner lines without a lineColor; the filling child takes the gap
        Phone.screenshot(a, new java.io.File("target/plain.png"));
        View fill = view(a, "fill");
        // a later layout pass, once its siblings stand in place
        fill.requestLayout();
        Phone.screenshot(a, new java.io.File("target/plain.png"));
        // head spans 0 to 30 and foot 120 to 150 in the frame, so the gap is 90 sketch units. fill
        // must equal that gap in pixels, measured from the views' actual bounds rather than from
        // its own h.
        assertEquals(view(a, "foot").getTop() - view(a, "head").getBottom(), fill.getHeight());
    }

    @Test
    public void zeroTypedProgressTappedAndPagerAutoSwiped() throws Exception {
        DevilActivity a = startPlain();
        // The amount node is a ViewGroup whose first child is the EditText the user types into.
        EditText amount = (EditText) ((ViewGroup) view(a, "amount")).getChildAt(0);
        // Typing "0" into a number_comma field must leave "0" as shown and store the string "0" in
        // data.amount, not an empty value.
        amount.setText("0");
        idle(0);
        assertEquals("0", amount.getText().toString());
        assertEquals("0", JevilUtil.getString(a.data, "amount"));

        // a quick tap at the middle of the bar's background sets 50
        View box = view(a, "prog_box");
        // Touch coordinates are relative to prog_box, so the bar's left offset is added. prog_bg
        // starts at x 20 with width 200 in sketch units, and its left plus half its width is its
        // midpoint, which maps to 50.
        float middle = view(a, "prog_bg").getLeft() + view(a, "prog_bg").getLayoutParams().width / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, middle, 5, 0));
        // The up event comes 10 ms after the down at the same point, so this is read as a tap
        // rather than a drag.
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, middle, 5, 0));
        assertEquals(50, JevilUtil.getInt(a.data, "rate"));

        // the endless pager moves on by one page from where it stands
        kr.co.ralnodor.devil.view.WildCardViewPager pager = (kr.co.ralnodor.devil.view.WildCardViewPager) ((ViewGroup) view(a, "pager")).getChildAt(0);
        // getRawCurrentItem gives the position in the endless adapter, not the index into
        // data.items, so the check compares raw positions.
        int at = pager.getRawCurrentItem();
        // Three seconds of clock time pass, and the auto swipe must have moved the pager by
        // exactly one page.
        idle(3000);
        assertEquals(at + 1, pager.getRawCurrentItem());
    }
    @Test
    public void textInputConditionsAndColourMapping() throws Exception {
        // Uses the full kinds project for text binding, the name input, the show and hide
        // conditions and colorMapping.
        DevilActivity a = start();
        assertEquals("Screen kinds", text(a, "title"));
        TextView title = (TextView) ((ViewGroup) view(a, "title")).getChildAt(0);
        // The frame's max_width of 200 sketch units becomes the TextView's max width after the
        // same sketch-to-pixel conversion the app uses.
        assertEquals(WildCardUtil.convertSketchToPixel(a, 200), title.getMaxWidth());
        assertEquals("Fixed text", text(a, "fixed_text"));
        EditText input = (EditText) ((ViewGroup) view(a, "name_input")).getChildAt(0);
        assertEquals("Kim", input.getText().toString());
        // colorMapping key f maps data.fg_color to the text colour, and key b maps data.bg_color
        // to the background, which is read back as a ColorDrawable.
        assertEquals(0xFFFF0000, ((TextView) ((ViewGroup) view(a, "title_color")).getChildAt(0)).getCurrentTextColor());
        assertEquals(0xFF00FF00, ((ColorDrawable) view(a, "painted").getBackground()).getColor());
        // hide starts as 'N', so hiddenCondition "hide == 'Y'" is false and hide_me shows, while
        // show_me with the same condition is gone.
        assertEquals(View.VISIBLE, view(a, "hide_me").getVisibility());
        assertEquals(View.GONE, view(a, "show_me").getVisibility());

        // The text typed into the input must already be in data.name when the script runs, because
        // the script builds the title from data.name and the test expects "Now Lee".
        input.setText("Lee");
        // One update flips both conditions, recolours painted, and deletes clickText, the key
        // box_label maps.
        run(a, "data.title = 'Now ' + data.name; data.hide = 'Y'; data.bg_color = '#0000FF'; delete data.clickText; Jevil.update();");
        assertEquals(0xFF0000FF, ((ColorDrawable) view(a, "painted").getBackground()).getColor());
        assertEquals("Now Lee", text(a, "title"));
        assertEquals(View.GONE, view(a, "hide_me").getVisibility());
        assertEquals(View.VISIBLE, view(a, "show_me").getVisibility());
        // a data key that is gone leaves its text empty
        assertEquals("", text(a, "box_label"));
    }

    @Test
    public void imagesCodesMediaAndWeb() throws Exception {
        DevilActivity a = start();
        // The half second lets image and code drawables be set before they are checked.
        idle(500);
        assertTrue(((ViewGroup) view(a, "photo")).getChildAt(0) instanceof ShapeableImageView);
        assertTrue(((ViewGroup) view(a, "zoom")).getChildAt(0) instanceof ZoomageView);
        // Each of these nodes shows its picture in the first child, an ImageView, and must hold a
        // drawable. photo and zoom load data.img, local loads its fixed URL, and qr and bar draw
        // data.qr_text as a QR code and a bar code.
        for (String name : new String[]{"photo", "zoom", "local", "qr", "bar"}) {
            assertNotNull(name, ((ImageView) ((ViewGroup) view(a, name)).getChildAt(0)).getDrawable());
        }
        // res_id holds a framework drawable id written as a string in the data, and
        // imageContentResource turns it into the image.
        run(a, "data.res_id = '" + android.R.drawable.star_on + "'; Jevil.update();");
        assertNotNull(((ImageView) ((ViewGroup) view(a, "res")).getChildAt(0)).getDrawable());
        idle(500);
        // Both icon and lottie load an animation, icon through the URL in data.icon_name; after
        // the further 500 ms each LottieAnimationView must hold a composition.
        assertNotNull(((LottieAnimationView) ((ViewGroup) view(a, "icon")).getChildAt(0)).getComposition());
        assertNotNull(((LottieAnimationView) ((ViewGroup) view(a, "lottie")).getChildAt(0)).getComposition());
        // The web node loads the URL it reads from data.web_url into its DevilWebView, checked
        // through the Robolectric shadow.
        assertEquals("https://sample.example/page", shadowOf((DevilWebView) ((ViewGroup) view(a, "web")).getChildAt(0)).getLastLoadedUrl());
        assertTrue(((ViewGroup) view(a, "video")).getChildAt(0) instanceof kr.co.ralnodor.devil.view.WildCardVideoView);
    }

    /** A project of its own for the rules' plain cases, with the stand-in server's page as web_host. */
    static DevilActivity startRules() throws Exception {
        // The project is parsed so web_host can be replaced before the string is handed to
        // Phone.startProject.
        org.json.JSONObject project = new org.json.JSONObject(Phone.project("Rules", "rules", new org.json.JSONObject(RULES), RULES_SCRIPT));
        project.getJSONObject("project").put("web_host", "https://sample.example");
        return (DevilActivity) Phone.startProject("1700000000631", project.toString());
    }

    /**
     * hrate and vrate start at 0, so the values checked after the taps can only come from the
     * taps.
     */
    static final String RULES_SCRIPT = "data.n = 1; data.hrate = 0; data.vrate = 0; data.fruits = [{name:'apple'},{name:'banana'},{name:'cherry'}];";

    /**
     * Rules cases: a hidden condition in parentheses, comma and selected_index over missing and
     * present data, a checkbox with a select8 script, horizontal and vertical bars tapped with
     * select6 "Y", a photo with a flip picture, and a web node whose URL gets a token.
     */
    static final String RULES = """
            {"name":"rules","_class":"group","frame":{"x":0,"y":0,"w":360,"h":700},"backgroundColor":"#FFFFFF","layers":[
            {"name":"wrapped","_class":"text","frame":{"x":10,"y":10,"w":100,"h":20},"hiddenCondition":"(n == 1)","textSpec":{"text":"wrapped","textColor":"#000000","textSize":12}},
            {"name":"price","_class":"text","frame":{"x":10,"y":40,"w":100,"h":20},"textSpec":{"text":"price","textColor":"#000000","textSize":12},"textContent":"comma(missing)"},
            {"name":"none_sel","_class":"text","frame":{"x":120,"y":40,"w":100,"h":20},"textSpec":{"text":"none_sel","textColor":"#000000","textSize":12},"textContent":"selected_index(missing)"},
            {"name":"page_sel","_class":"text","frame":{"x":230,"y":40,"w":100,"h":20},"textSpec":{"text":"page_sel","textColor":"#000000","textSize":12},"textContent":"selected_index(fruits)"},
            {"name":"pager","_class":"group","frame":{"x":10,"y":70,"w":340,"h":60},"arrayContent":{"targetNode":"p_item","targetJson":"fruits","repeatType":"3"},"layers":[{"name":"p_item","_class":"group","frame":{"x":0,"y":0,"w":340,"h":60},"layers":[{"name":"p_item_t","_class":"text","frame":{"x":0,"y":0,"w":340,"h":60},"textSpec":{"text":"p_item_t","textColor":"#000000","textSize":12},"textContent":"name"}]}]},
            {"name":"chk","_class":"group","frame":{"x":10,"y":140,"w":40,"h":40},"checkbox":{"select3":"chk_on","select4":"chk_off","select5":"agree","select7":"N","select8":"Jevil.alert('Saved')"},"layers":[{"name":"chk_on","_class":"text","frame":{"x":0,"y":0,"w":40,"h":40},"textSpec":{"text":"ON","textColor":"#000000","textSize":12}},{"name":"chk_off","_class":"text","frame":{"x":0,"y":0,"w":40,"h":40},"textSpec":{"text":"OFF","textColor":"#000000","textSize":12}}]},
            {"name":"hbox","_class":"group","frame":{"x":10,"y":190,"w":200,"h":20},"layers":[{"name":"hbg","_class":"group","frame":{"x":40,"y":0,"w":100,"h":20},"backgroundColor":"#EEEEEE"},{"name":"hbar","_class":"group","frame":{"x":40,"y":0,"w":100,"h":20},"backgroundColor":"#00AA00","progress":{"select3":"hbg","select4":"hrate","select6":"Y","select8":"horizontal"}}]},
            {"name":"vbox","_class":"group","frame":{"x":220,"y":140,"w":40,"h":160},"layers":[{"name":"vbg","_class":"group","frame":{"x":0,"y":40,"w":20,"h":100},"backgroundColor":"#EEEEEE"},{"name":"vbar","_class":"group","frame":{"x":0,"y":40,"w":20,"h":100},"backgroundColor":"#00AA00","progress":{"select3":"vbg","select4":"vrate","select6":"Y","select8":"vertical"}}]},
            {"name":"photo","_class":"group","frame":{"x":10,"y":310,"w":60,"h":60},"imageContent":"pic","flipImageContent":"flip_pic"},
            {"name":"web","_class":"group","frame":{"x":10,"y":380,"w":160,"h":90},"web":{"url":"web_url"}}]}
""";

    @Test
    public void mappingOfMissingDataWrappedConditionsAndThePagerSelection() throws Exception {
        DevilActivity a = startRules();
        // n is 1, so the parenthesised hidden condition holds and the node is gone.
        assertEquals(View.GONE, view(a, "wrapped").getVisibility());
        // comma over a missing key gives an empty text rather than an error or "0".
        assertEquals("", text(a, "price"));
        // Called directly, the same missing key gives an empty part, so the joined result is only
        // the literal 'won'.
        assertEquals("won", MappingSyntaxInterpreter.interpret("/comma(missing)+'won'", a.data));
        // selected_index counts from 1, and a missing key also gives "1"; the pager of fruits
        // starts at its first page, which is "1" too.
        assertEquals("1", text(a, "none_sel"));
        assertEquals("1", text(a, "page_sel"));

        // the user swipes to the second page: it is the selected one at the next update
        ViewPager pager = (ViewPager) ((ViewGroup) view(a, "pager")).getChildAt(0);
        // Jumps to index 1 without animation; the next update must read the pager's position and
        // show the one-based "2".
        pager.setCurrentItem(1, false);
        run(a, "Jevil.update();");
        assertEquals("2", text(a, "page_sel"));

        // the list grows while the user drags the pager, as a new array and then in place
        for (String grow : new String[]{"data.fruits = data.fruits.concat([{name:'date'}]);", "data.fruits.push({name:'elder'});"}) {
            pager.beginFakeDrag();
            run(a, grow + " Jevil.update();");
            pager.endFakeDrag();
            idle(500);
        }
        // Three fruits plus date and elder gives 5 pages, so both kinds of change reach the
        // adapter even mid-drag.
        assertEquals(5, pager.getAdapter().getCount());
    }

    @Test
    public void checkboxActionProgressTapsLocalImagesAndWebToken() throws Exception {
        DevilActivity a = startRules();
        view(a, "chk").performClick();
        idle(0);
        // One click runs the select8 script once, so exactly one shown dialog may contain "Saved".
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> texts(d.getWindow().getDecorView()).contains("Saved")).count());

        // short taps: half way along the horizontal bar, a quarter down the vertical one
        for (String[] bar : new String[][]{{"hbox", "hbg", "hrate", "50"}, {"vbox", "vbg", "vrate", "75"}}) {
            FrameLayout.LayoutParams bg = (FrameLayout.LayoutParams) view(a, bar[1]).getLayoutParams();
            // For hbox, leftMargin plus half the width is the middle of hbg, which maps to 50. For
            // vbox, y is topMargin plus a quarter of the height, a quarter down from the top, and
            // the expected 75 shows the vertical value counts up from the bottom. Margins and
            // sizes come from the layout params, so they are in pixels.
            float x = bar[0].equals("hbox") ? bg.leftMargin + bg.width / 2f : bg.width / 4f;
            float y = bar[0].equals("hbox") ? bg.height / 2f : bg.topMargin + bg.height / 4f;
            long now = android.os.SystemClock.uptimeMillis();
            view(a, bar[0]).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            view(a, bar[0]).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y, 0));
            assertEquals(bar[0], bar[3], MappingSyntaxInterpreter.interpret(bar[2], a.data));
        }

        // local pictures of 200 px: shown at full size, the flip picture too
        for (String name : new String[]{"pic.png", "flip.png"}) {
            // Both files are 200 by 100 PNGs written into the app's files dir, so the data can
            // point to them by absolute path.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(a.getFilesDir(), name))) {
                android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The token is saved under 'x-access-token' before the URL is set, and the URL carries a
        // fragment so the test can see where the token goes.
        run(a, "Jevil.save('x-access-token', 'T1'); data.web_url = 'https://sample.example/page#top';"
                + " data.pic = '" + a.getFilesDir() + "/pic.png'; data.flip_pic = '" + a.getFilesDir() + "/flip.png'; Jevil.update();");
        ImageView pic = (ImageView) ((ViewGroup) view(a, "photo")).getChildAt(0);
        // With flipImageContent the photo node holds a second ImageView after the main one.
        ImageView flip = (ImageView) ((ViewGroup) view(a, "photo")).getChildAt(1);
        java.util.function.Function<ImageView, android.graphics.Bitmap> shown = v -> ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap();
        // The wait lasts until both image views hold a BitmapDrawable with a bitmap.
        Phone.waitFor(() -> shown.apply(pic) != null && shown.apply(flip) != null);
        // The width stays 200, the file's own size, so the picture is shown at full size and not
        // downscaled.
        assertEquals(200, shown.apply(pic).getWidth());
        // The saved token is added as a token query parameter before the fragment: "page#top"
        // becomes "page?token=T1#top".
        assertEquals("https://sample.example/page?token=T1#top", shadowOf((DevilWebView) ((ViewGroup) view(a, "web")).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void repeatListsOfEveryType() throws Exception {
        DevilActivity a = start();
        for (String list : new String[]{"right_list", "bottom_list", "grid_list", "hlist", "vlist", "tag_list"}) {
            // vlist also shows its sticky header text, so "Sticky," is removed before each list is
            // compared with the three fruits in order.
            assertEquals(list, "apple,banana,cherry,", texts(view(a, list)).replace("Sticky,", ""));
        }
        ViewPager pager = (ViewPager) ((ViewGroup) view(a, "pager")).getChildAt(0);
        // The pager's adapter holds one page per fruit, and pager_num shows the one-based position
        // over the count, here "1 / 3".
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("1 / 3", text(a, "pager_num"));
        // The strip is built from data.tabs, two entries, and its tab texts sit in its last child.
        assertEquals("One,Two,", texts(((ViewGroup) view(a, "tabs")).getChildAt(((ViewGroup) view(a, "tabs")).getChildCount() - 1)));

        // The push changes the array in place, and both bottom_list and vlist must pick up the
        // fourth item.
        run(a, "data.fruits.push({name:'date'}); Jevil.update();");
        assertEquals("apple,banana,cherry,date,", texts(view(a, "bottom_list")));
        // vlist holds the SwipeRefreshLayout at index 0, and the RecyclerView is that layout's
        // child at index 1.
        RecyclerView vlist = (RecyclerView) ((ViewGroup) ((ViewGroup) view(a, "vlist")).getChildAt(0)).getChildAt(1);
        assertEquals(4, vlist.getAdapter().getItemCount());

        ((ViewGroup) ((ViewGroup) view(a, "hlist")).getChildAt(0)).getChildAt(1).performClick();
        idle(0);
        assertEquals("banana", JevilUtil.getString(a.data, "picked"));

        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) ((ViewGroup) view(a, "vlist")).getChildAt(0);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
        // on it runs the pullToRefreshJavascript without a drag gesture, and that script sets
        // data.refreshed to 'Y'.
        java.lang.reflect.Field listener = refresh.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idle(0);
        assertEquals("Y", JevilUtil.getString(a.data, "refreshed"));
    }

    @Test
    public void checkboxProgressAndExtensions() throws Exception {
        DevilActivity a = start();
        // With data.agree unset, the checkbox shows only its off layer, chk_off.
        assertEquals("OFF,", texts(view(a, "chk")));
        view(a, "chk").performClick();
        idle(0);
        assertEquals("ON,", texts(view(a, "chk")));
        // This checkbox gives no select6 value, and the click stores the boolean true in
        // data.agree, not a string. Compare ext_chk below, which stores "Y".
        assertEquals(Boolean.TRUE, a.data.get("agree"));

        int full = view(a, "prog_bg").getLayoutParams().width;
        // rate 25 makes each bar a quarter of its background: the horizontal one in width, the
        // vertical one in height. The tolerance of 1 px covers integer rounding.
        assertEquals(full / 4, view(a, "prog_bar").getLayoutParams().width, 1);
        assertEquals(view(a, "vprog_bg").getLayoutParams().height / 4, view(a, "vprog_bar").getLayoutParams().height, 1);
        // The round progress bar's view is gone after binding.
        assertEquals(View.GONE, view(a, "rprog_bar").getVisibility());
        assertEquals(view(a, "ext_prog_bg").getLayoutParams().width / 4, view(a, "ext_prog").getLayoutParams().width, 1);

        // score 3.5 over 5 stars gives three full, one half (select8 is 0.5) and one empty.
        assertEquals("F,F,F,H,E,", texts(view(a, "stars")));
        // The billboard number text follows the pager named in select3, showing position 1 of its
        // 3 pages.
        assertEquals("1 / 3", text(a, "bb_num"));
        assertEquals("hello memo", texts(view(a, "ext_input")).replace(",", ""));
        assertEquals("NO,", texts(view(a, "ext_chk")));
        view(a, "ext_chk").performClick();
        idle(0);
        assertEquals("YES,", texts(view(a, "ext_chk")));
        // ext_chk's select6 "Y" is the value written on check, so data.news becomes the string
        // "Y".
        assertEquals("Y", JevilUtil.getString(a.data, "news"));
        // The custom extension wraps a ScriptViewer two levels down, as the first child of its
        // first child.
        assertTrue(((ViewGroup) ((ViewGroup) view(a, "custom_ext")).getChildAt(0)).getChildAt(0) instanceof kr.co.ralnodor.cloudjsonviewer.view.ScriptViewer);

        // After rate becomes 50 the bar must be half its background's width, and score 1 must give
        // one full star and four empty, so updates re-apply both rules.
        run(a, "data.rate = 50; data.score = 1; Jevil.update();");
        assertEquals(full / 2, view(a, "prog_bar").getLayoutParams().width, 1);
        assertEquals("F,E,E,E,E,", texts(view(a, "stars")));
    }
}
