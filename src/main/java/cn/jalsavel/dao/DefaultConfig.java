/*
 * Holds the built-in default settings as string key/value pairs, filled in by an instance
 * initializer each time an instance is created and handed out through getValues. Every value is
 * stored as a String: flags as "true"/"false", numbers as decimal text built from the int
 * constants below, colours as '#'-prefixed hex text or swtResources colour lookups, and sound file
 * paths rooted at FileUtil.getAppConfigPath().
 */
package cn.jalsavel.dao;

import cn.jalsavel.cs.util.FileUtil;
import cn.jalsavel.frame.ResourceInterface;

import java.util.HashMap;
import java.util.Map;

public class DefaultConfig implements ResourceInterface {
    /**
     * Backing map for all defaults; being a HashMap, a key put twice keeps only the last value and
     * iteration order is unspecified.
     */
    private final Map<String,String> values = new HashMap<>();
    /**
     * Shared int defaults; several keys below store them through String.valueOf or string
     * concatenation, so changing a constant changes every key built from it.
     */
    public static final int DEFAULT_TIMEOUT_A = 30;
    public static final int DEFAULT_COUNT_A = 10;

    public static final int DEFAULT_TIMEOUT_B = 30;
    public static final int DEFAULT_TIMEOUT_C = 30;
    /**
     * Written as minutes times seconds: 60 * 2 = 120, which is stored as the text "120" under
     * a_iot_v.
     */
    public static final int DEFAULT_DELAY_SECONDS = 60 * 2;
    public static final int DEFAULT_LIMIT = 5;
    /**
     * The two flag constants end up as "1" and "0" text, e.g. a_lsw_v gets "1" and a_cl_p gets
     * "0".
     */
    public static final int DEFAULT_FLAG_ON = 1;
    public static final int DEFAULT_FLAG_OFF = 0;
    public static final int DEFAULT_INTERVAL_SECONDS = 60;
    public static final int DEFAULT_TIMEOUT_D = 30;

    {
        // Initializer body runs on every construction before any constructor body, so each
        // instance gets its own freshly filled map.
        values.put("w_rd","true");
        values.put("odl", "3");
        values.put("a_mw_e", "true");
        values.put("a_up_e", "true");
        values.put("a_dl_e", "false");
        values.put("a_si_e", "true");
        values.put("a_sc_e", "true");
        values.put("a_ad_e", "true");
        // a_ad_v and a_sw_v both take DEFAULT_TIMEOUT_D, so both default to "30".
        values.put("a_ad_v",  String.valueOf(DEFAULT_TIMEOUT_D));
        values.put("a_sw_e", "true");

        values.put("a_sw_v", String.valueOf(DEFAULT_TIMEOUT_D));
        values.put("a_iot_e", "true");
        values.put("a_iot_v", String.valueOf(DEFAULT_DELAY_SECONDS));
        values.put("a_lsl_e", "false");
        values.put("a_lsl_v", String.valueOf(DEFAULT_LIMIT));
        values.put("a_lsw_e", "false");
        values.put("a_lsw_v", String.valueOf(DEFAULT_FLAG_ON));
        values.put("a_ea", "true");
        values.put("a_sc","true");
        values.put("a_dl_m", "false");
        // a_cs_kd is put again near the end with the same "113", so the map still holds one entry
        // with that value.
        values.put("a_cs_kd","113");

        values.put("skin13","ksDefault/");
        values.put("a_tt_e", "true");
        values.put("a_dca_e", "true");
        values.put("a_dct_e", "true");
        values.put("a_dr_fs", "14");
        values.put("a_cl_p", String.valueOf(DEFAULT_FLAG_OFF));
        values.put("a_dci_e", "true");
        values.put("a_dci_v", "0");
        // Concatenating with "" yields the same "0" text that String.valueOf would.
        values.put("a_dia_w", "" + DEFAULT_FLAG_OFF);
        // These four colour defaults come from swtResources.getColorValue at construction time
        // rather than fixed hex text, so their strings are whatever that lookup returns then.
        values.put("a_dsc_f1", swtResources.getColorValue(R.color_black));
        values.put("a_dsc_f2", swtResources.getColorValue(R.color_white));
        values.put("a_dsn_my", swtResources.getColorValue(R.dvListColor_myVisitor));
        values.put("a_dsn_co", swtResources.getColorValue(R.dvListColor_coVisitor));

        //自定义会话窗口背景色
        values.put("a_dcc_b","#ddeef7");
        // Fixed colours are '#' plus six hex digits; letter case varies between entries, e.g.
        // #FFFFFF and #ffffff.
        values.put("a_dcc_sb","#ffffff");
        values.put("a_dr_bc","#FFFFFF");
        values.put("a_cl_bg","#F2f9ff");
        values.put("a_ci_bg","#FFFFFF");

        values.put("a_dsc_e","true");
        values.put("a_dsc_b_e","false");
        values.put("a_dsc_b","#ff0000");

        values.put("a_dl_vb_e","false");
        values.put("a_dl_vb_s","#FFFFFF");
        values.put("a_dl_vb_d","#FFFFFF");

        values.put("a_dcc_e","false");
        values.put("a_dr_bc_e","false");
        values.put("a_cl_bg_e","false");
        values.put("a_ci_bg_e","false");
        values.put("a_dsc_f_e","false");
        values.put("a_dsn_my_e","false");

        values.put("a_dsn_co_e","false");
        values.put("sr_e", "false");
        // Empty-string defaults such as sr_s are real entries, so a lookup finds "" rather than
        // null.
        values.put("sr_s", "");
        values.put("p_e", "false");
        values.put("p_a", String.valueOf(DEFAULT_TIMEOUT_B));

        values.put("p_nl", "true");
        values.put("p_ul", "true");
        values.put("p_ta", "true");
        values.put("p_fc", "true");
        values.put("p_nc", "true");
        values.put("b_e", "true");

        values.put("b_a","10");
        values.put("b_nm","true");
        values.put("b_nv","true");
        values.put("b_nd","true");
        values.put("b_nt","true");
        values.put("b_ce", "true");
        values.put("b_adi","true");
        values.put("s_e", "true");

        values.put("s_nm","true");
        // Each sound path is the config path plus a backslash-separated relative part; for a base
        // of C:\app this gives C:\app\sound\sound000.wav.
        values.put("s_nm_p",FileUtil.getAppConfigPath() + "\\sound\\sound000.wav");
        values.put("s_nv","true");
        values.put("s_nv_p",FileUtil.getAppConfigPath() + "\\sound\\sound001.wav");
        values.put("s_nd","true");
        values.put("s_nd_p",FileUtil.getAppConfigPath() + "\\sound\\sound002.wav");

        values.put("s_nt","true");
        values.put("s_nt_p",FileUtil.getAppConfigPath() + "\\sound\\sound003.wav");
        values.put("s_nl","true");
        values.put("s_nl_p",FileUtil.getAppConfigPath() + "\\sound\\sound004.wav");
        values.put("s_co", "true");
        // This sound path sits under s_co_c, not a key ending in _p like the other sound paths, so
        // lookups must use this exact key.
        values.put("s_co_c",FileUtil.getAppConfigPath() + "\\sound\\sound005.wav");

        values.put("f_t_e","false");
        values.put("f_t_k","1");
        values.put("f_t_s_o_s_i", "" + DEFAULT_INTERVAL_SECONDS);
        values.put("f_t_s_u_s_i", "" + DEFAULT_TIMEOUT_A);

        values.put("f_i_e","false");
        values.put("f_i_k","0");
        values.put("f_i_c_t","");
        values.put("f_i_nc_t","");

        values.put("f_u_e","false");
        values.put("f_u_k","0");
        values.put("f_u_c","");

        values.put("f_a_e","false");
        values.put("f_a_k","0");
        values.put("f_a_c","");

        values.put("f_s_e","false");
        values.put("f_s_k","0");
        values.put("f_s_c","");
        values.put("a_s_p_k", "16777217");
        values.put("a_s_n_k", "16777218");
        values.put("a_cs_kd","113");

        values.put("w_nm","false");
        values.put("w_nv","false");
        values.put("w_nd","true");
        values.put("w_nt","true");

        values.put("w_cl","true");
        values.put("d_s","");
        values.put("c_s","");
        values.put("m_s","");

        values.put("select_reportid","1");
        values.put("a_dl_re","false");
    }

    /**
     * Returns the live map, not a copy, so changes a caller makes are seen by every later
     * getValues call on this instance.
     */
    public Map<String,String> getValues(){
        return this.values;
    }

}
