/*
 * Builds the HTML, CSS and JavaScript strings that SWT Browser widgets show for chat records,
 * visitor history, visitor details, follow-up contacts, appointments and leave-word entries, and
 * reacts to the page titles that script in those pages sets. parseHtmlMessage2Div turns one record
 * object into a div whose layout depends on a record-type number. The history builders wrap such
 * output in collapsible sections grouped by record id, and each section header calls the
 * KS.viewRecord script that the page loaders emit. Page script passes requests back to Java by
 * setting document.title to prefixed text such as IP= or VI=, which addListeners parses;
 * setStopTitle then runs getSaveJson to blank the title. Shared static state is the emotion map
 * filled at class load, the lazily cached winFontColor, and the realtion panel that last received
 * listeners.
 */
package cn.jalsavel.cs.util;

import cn.jalsavel.constant.CcConstant;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.view.KSMIplocation;
import cn.jalsavel.enums.Privileges;
import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.history.CommonRecordPanel;
import cn.jalsavel.main.history.RealtionOrderHtmlTable;
import cn.jalsavel.main.history.VisitorHistoryInfo;
import cn.jalsavel.resource.KSRName;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.resource.SWTResourceManager;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.utils.NumberUtils;
import cn.jalsavel.web.form.crm.CrmContactForm;
import cn.jalsavel.web.form.generalmanage.GmCsErrorIpSourceForm;
import cn.jalsavel.web.form.managecenter.McChatWinFontColorForm;
import cn.jalsavel.web.form.onlinecs.OcAppointRecordForm;
import cn.jalsavel.web.form.onlinecs.OcColleagueDialogRecordForm;
import cn.jalsavel.web.form.onlinecs.OcHdDialogRecordForm;
import cn.jalsavel.web.form.onlinecs.OcHdVisitorInfoForm;
import cn.jalsavel.web.form.onlinecs.OcLeavewordForm;
import cn.jalsavel.web.form.onlinecs.OcRobotRecordForm;
import cn.jalsavel.web.form.onlinecs.TdDialogRecordForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;
import cn.jalsavel.web.form.weixin.WxDialogRecordForm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.widgets.Display;

/**
 * Every member is static. Implementing ResourceInterface is what lets the code below use myDao,
 * swtResources and SKINR without qualification.
 */
public class HtmlUtil implements ResourceInterface{
    
    /**
     * Each emotion is stored under two keys, its code form and its bracketed name form, and both
     * map to the same gif file name. The static block fills the map once and checkWxEmotions reads
     * it. Because keys are unique, a code that appears twice in the table keeps only the file name
     * of its last triple.
     */
    private static Map<String, String> wxEmotionsMap = new HashMap<String, String>();
    
    static{
        // The flat table is read in triples of code, name and gif file. Its length must stay a
        // multiple of three, or the loop below reads past the end of the array. For example, the
        // first triple yields the key "/::)" and the key "[微笑]", both mapped to "0.gif".
        String[] emotions = new String[]{"/::)", "微笑", "0.gif", "/::~", "撇嘴", "1.gif", "/::B", "色", "2.gif", "/::|", "发呆", "3.gif", "/:8-)", "得意", "4.gif",
                "/::<", "流泪", "5.gif", "/::$", "害羞", "6.gif", "/::X", "闭嘴", "7.gif", "/::Z", "睡", "8.gif", "/::'(", "大哭", "9.gif", "/::-|", "尴尬", "10.gif", "/::@", "发怒", "11.gif",
                "/::P", "调皮", "12.gif", "/::D", "呲牙", "13.gif", "/::O", "惊讶", "14.gif", "/::(", "难过", "15.gif", "/::+", "酷", "16.gif", "/:--b", "冷汗", "17.gif",
                "/::Q", "抓狂", "18.gif", "/::T", "吐", "19.gif", "/:,@P", "偷笑", "20.gif", "/:,@-D", "愉快", "21.gif", "/::d", "白眼", "22.gif", "/:,@o", "傲慢", "23.gif",
                "/::g", "饥饿", "24.gif", "/:|-)", "困", "25.gif", "/::!", "惊恐", "26.gif", "/::L", "流汗", "27.gif", "/::>", "憨笑", "28.gif", "/::,@", "悠闲", "29.gif",
                "/:,@f", "奋斗", "30.gif", "/::-S", "咒骂", "31.gif", "/:?", "疑问", "32.gif", "/:,@x", "嘘", "33.gif", "/:,@@", "晕", "34.gif", "/::8", "疯了", "35.gif",
                "/:,@!", "衰", "36.gif", "/:!!!", "骷髅", "37.gif", "/:xx", "敲打", "38.gif", "/:bye", "再见", "39.gif", "/:wipe", "擦汗", "40.gif", "/:dig", "抠鼻", "41.gif",
                "/:handclap", "鼓掌", "42.gif", "/:&-(", "糗大了", "43.gif", "/:B-)", "坏笑", "44.gif", "/:<@", "左哼哼", "45.gif", "/:@>", "右哼哼", "46.gif", "/::-O", "哈欠", "47.gif",
                "/:>-|", "鄙视", "48.gif", "/:P-(", "委屈", "49.gif", "/::'|", "快哭了", "50.gif", "/:X-)", "阴险", "51.gif", "/::*", "亲亲", "52.gif", "/:@x", "吓", "53.gif",
                "/:8*", "可怜", "54.gif", "/:pd", "菜刀", "55.gif", "/:<W>", "西瓜", "56.gif", "/:beer", "啤酒", "57.gif", "/:basketb", "篮球", "58.gif", "/:oo", "乒乓", "59.gif",
                "/:coffee", "咖啡", "60.gif", "/:eat", "饭", "61.gif", "/:pig", "猪头", "62.gif", "/:rose", "玫瑰", "63.gif", "/:fade", "凋谢", "64.gif", "/:showlove", "嘴唇", "65.gif",
                "/:heart", "爱心", "66.gif", "/:break", "心碎", "67.gif", "/:cake", "蛋糕", "68.gif", "/:li", "闪电", "69.gif", "/:bome", "炸弹", "70.gif", "/:kn", "刀", "71.gif",
                "/:footb", "足球", "72.gif", "/:ladybug", "瓢虫", "73.gif", "/:shit", "便便", "74.gif", "/:moon", "月亮", "75.gif", "/:sun", "太阳", "76.gif", "/:gift", "礼物", "77.gif",
                "/:hug", "拥抱", "78.gif", "/:strong", "强", "79.gif", "/:weak", "弱", "80.gif", "/:share", "握手", "81.gif", "/:v", "胜利", "82.gif", "/:@)", "抱拳", "83.gif",
                "/:jj", "勾引", "84.gif", "/:@@", "拳头", "85.gif", "/:bad", "差劲", "86.gif", "/:lvu", "爱你", "87.gif", "/:no", "NO", "88.gif", "/:ok", "OK", "89.gif",
                "/:love", "爱情", "90.gif", "/:<L>", "飞吻", "91.gif", "/:jump", "跳跳", "92.gif", "/:shake", "发抖", "93.gif", "/:<O>", "怄火", "94.gif", "/:circle", "转圈", "95.gif",
                "/:kotow", "磕头", "96.gif", "/:turn", "回头", "97.gif", "/:skip", "跳绳", "98.gif", "/:oY", "挥手", "99.gif", "/:#-0", "激动", "100.gif", "/:<O>", "街舞", "101.gif",
                "/:kiss", "献吻", "102.gif", "/:<&", "左太极", "103.gif", "/:&>", "右太极", "104.gif",};
        // The index advances by three, so emotions[i], emotions[i + 1] and emotions[i + 2] are
        // always the code, the name and the file of a single triple.
        for (int i = 0; i < emotions.length; i += 3) {
            wxEmotionsMap.put(emotions[i], emotions[i + 2]);
            // Wrapping the name in square brackets means that text such as [微笑] in a message is
            // found by the same regex as the code forms.
            wxEmotionsMap.put("[" + emotions[i + 1] + "]", emotions[i + 2]);
        }
    }
    
    /**
     * Returns a complete style element for the chat record view. The class names defined here
     * (visName, visMsg, custName, custMsg, otherMsg) are the ones that getNameColor and
     * getContentsColor hand to parseHtmlMessage2Div, so renaming a class means changing it in both
     * places.
     */
    public static String loadMessageRecordStyle(McChatWinFontColorForm winFontColor) {
        // A null form is replaced with a local object holding fixed default colours. The caller's
        // variable is not changed, and the cached winFontColor field is not touched.
        if(winFontColor == null){
            winFontColor = new McChatWinFontColorForm();
            winFontColor.setCustomerName("#008000");
            winFontColor.setCustomerMsg("#000000");
            winFontColor.setVisitorName("#0000FF");
            winFontColor.setVisitorMsg("#000000");
            winFontColor.setOther("#FF8000");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<style type=text/css>");
        // The body background comes from getDialogRecordBackColor, so it follows either the
        // configured colour or the skin colour.
        sb.append("body{font-family:微软雅黑;margin:0px; OVERFLOW-Y: auto; font-size:12px;background-color:").append(getDialogRecordBackColor()).append(";").append("}");
        sb.append("p{margin:0}a:link,a:visited{color:#09F;}");
        sb.append(".answer{padding-left:15px;}");
        sb.append(".answer ul{margin:0px;padding-left:25px;list-style: decimal;}");
        sb.append(".answer ul li{line-height: 150%;}");
        sb.append(".answer ul li .ansTitle{}");
        sb.append(".answer ul li .robot{color:blue;cursor:pointer;}");
        sb.append(".answer ul li font{line-height:100%;}");
        sb.append(".visName{color:").append(winFontColor.getVisitorName()).append(";font-weight:bold;font-size:13px;}");
        // Only visitor message text takes the configurable size from getDialogRecordFontSize. All
        // other text uses the fixed sizes written here, and the number returned by that method
        // gets its px unit at this point.
        sb.append(".visMsg{color:").append(winFontColor.getVisitorMsg()).append(";font-size:").append(getDialogRecordFontSize()).append("px; }");
        sb.append(".custName{color:").append(winFontColor.getCustomerName()).append(";font-weight:bold;font-size:13px;}");
        sb.append(".custMsg{color:").append(winFontColor.getCustomerMsg()).append(";}");
        sb.append(".otherMsg{color:").append(winFontColor.getOther()).append(";font-size:13px;}");
        // reSend and reSended style the resend link that parseHtmlMessage2Div adds for record type
        // 7. The clickable variant is used when localStatus is 12, and the plain grey variant in
        // every other case.
        sb.append(".reSend{color:#60ABEF;cursor:pointer;padding-left:3px;text-decoration:underline;}");
        sb.append(".reSended{color:#666;padding-left:3px;text-decoration:none;}");
        sb.append(".reSendMsg{color:#666;}");
        sb.append(".msg_out{margin:7px 5px 0px 5px;font-size:14px;}");
        sb.append(".msg_out .time{color:#666;font-size:13px;}");
        sb.append(".msg_out .msg{padding-left:15px;}");
        // track is the wrapper class for record types 4 and 6. It clears floats and draws a dashed
        // bottom border to separate track entries.
        sb.append(".track{clear:both;padding:5px 5px 0px 5px;font-size:12px;color:#666;line-height:190%; border-bottom:1px dashed #999;}");
        sb.append(".msg_out .msg_c{padding-left:15px;display:inline-block;}");
        sb.append(" img{border:0px;}");
        // phoneLink styles the masked phone spans that editeString produces.
        sb.append(".phoneLink{color:#00F;cursor:pointer}");
        sb.append("</style>");
        return sb.toString();
    }
    
    /**
     * When the boolean config value a_dr_bc_e is true, the colour is the a_dr_bc string, falling
     * back to #ffffff if that is blank. Otherwise the skin colour SKINR.dvlisColor_adrbc is taken
     * from swtResources.
     */
    public static String getDialogRecordBackColor(){
        String backColor = "";
        if(myDao.getBooleanConfigValue("a_dr_bc_e")){
            backColor = StringUtils.defaultIfBlank(myDao.getStringConfigValue("a_dr_bc"), "#ffffff");
        }else{
            backColor = swtResources.getColorValue(SKINR.dvlisColor_adrbc);
        }
        return backColor;
    }
    
    /**
     * The result is a bare number as a string ("14" when a_dr_fs is blank). Callers must append
     * the unit themselves.
     */
    public static String getDialogRecordFontSize(){
        return StringUtils.defaultIfBlank(myDao.getStringConfigValue("a_dr_fs"),"14");
    }
    
    public static String loadPreRecAreaStyle(){
        StringBuilder sb = new StringBuilder();
        String dir = SWTResourceManager.getDir();
        sb.append("<style type=text/css>");
        sb.append("#ksPreRecArea{margin:0;padding:0;}");
        sb.append("#ksPreRecPanel{margin:4px 0px;position:relative;border-top:1px solid #DBEDF9;border-bottom:1px solid #DBEDF9;background-color:#F6FAFC;}");
        sb.append("#ksPreRecPanel #ksPreRecAreaLeft{font-weight:bold;margin:10px 0px 10px 10px;}");
        sb.append("#ksPreRecPanel #ksPreRecAreaLeft .ksPreRecAreaTime{color:blue;}");
        // The no-record notice shows its warning icon as a left-aligned background, and the 20px
        // left padding keeps the text clear of that icon.
        sb.append("#ksPreRecPanel #ksPreRecAreaLeft .ksPreRecAreaNoRec{padding-left:20px;background:url(file:///"+dir+swtResources.getImagePath(R.base_warn)+") no-repeat left center;}");
        sb.append("#ksPreRecPanel #ksPreRecAreaRight{position:absolute;float:right;right:5;top:0;}");
        sb.append("#ksPreRecPanel #ksPreRecAreaRight .ksPreRecAreaLink{CURSOR: pointer;color:blue;margin-top:13px;padding-left:22px;background:url(file:///"+dir+swtResources.getImagePath(R.base_headRight)+") no-repeat left center;}");
        sb.append("#ksPreRecPanel #ksPreRecAreaRight img{vertical-align:middle;margin-top:2px;}");
        sb.append("</style>");
        return sb.toString();
    }
    
    
    /**
     * Emits a KS object whose viewAnswer(t) toggles the element 'answerC'+t. That matches the
     * hidden answer divs written by the type 5 question list in parseHtmlMessage2Div. currentStyle
     * uses obj.currentStyle when it exists and falls back to getComputedStyle otherwise.
     */
    public static String loadMessageRecordRobotFunction() {
        StringBuilder sb = new StringBuilder();
        sb.append("KS = {");
        sb.append("\tcurrentStyle : function(obj){");
        sb.append("       return obj.currentStyle || document.defaultView.getComputedStyle(obj, null);");
        sb.append("   },");
        sb.append("\ttoggle : function(id) {");
        sb.append("        var o = document.getElementById(id);");
        sb.append("        if (o) { o.style.display = (this.currentStyle(o).display == 'none' ? 'block' : 'none'); }");
        sb.append("   },");
        sb.append("\tviewAnswer : function(t){");
        sb.append("\t\tthis.toggle('answerC'+t);");
        sb.append("\t}");
        sb.append("};");
        return sb.toString();
    }
    
    /**
     * Works in two phases. First it pulls the sender, send time, content, localId and localStatus
     * out of whichever of seven record classes data is. Then it writes HTML chosen by _recType. An
     * object of any other class still renders, with empty fields. OcRobotRecordForm and
     * WxDialogRecordForm can override the _recType the caller passed in. Several branches return
     * "" when the processed message text is empty, so no header appears without a body.
     */
    public static String parseHtmlMessage2Div(Object data,int _recType){
        if(data == null){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("");
        String sender = "";
        String sendTime = "";
        String recContent = "";
        String localId = "";
        // isRobot at 0 keeps question titles in a type 5 list clickable. localStatus at 13 is the
        // default, and only the value 12 turns on the clickable resend link in type 7.
        int isRobot = 0;
        int localStatus = 13;
        
        if(data instanceof OcColleagueDialogRecordForm) {
            OcColleagueDialogRecordForm f = (OcColleagueDialogRecordForm)data;
            sender = KSUtil.getString(f.getSenderName());
            sendTime = KSUtil.dateToTimestampString(f.getSendTime());
            recContent = KSUtil.getString(f.getRecContent());
        }else if(data instanceof TdDialogRecordForm) {
            TdDialogRecordForm f = (TdDialogRecordForm)data;
            sender = KSUtil.getString(f.getSender());
            sendTime = KSUtil.dateToTimestampString(f.getAddTime());
            recContent = KSUtil.getString(f.getRecContent());
            // A null local id becomes "". That leaves the outer div id as plain "out_" and
            // suppresses the inner msg_ id in the default layout.
            localId = f.getLocalId() != null?f.getLocalId().toString():"";
            localStatus = f.getLocalStatus()!=null?f.getLocalStatus():13;
        }else if(data instanceof OcHdDialogRecordForm) {
            OcHdDialogRecordForm f = (OcHdDialogRecordForm)data;
            sender = KSUtil.getString(f.getSender());
            sendTime = KSUtil.dateToTimestampString(f.getAddTime());
            recContent = KSUtil.getString(f.getRecContent());
            // viewPhone is true when the RE_OCVIEWPHONE config is not enabled. Only then, and only
            // for _recType 1 with non-empty content, does praseOnlineContentLink mask phone-like
            // digit runs in the text.
            boolean viewPhone = !LocalSourceCtrl.getInstance().getLocalMemoryService().isConfigEnabled(Privileges.RE_OCVIEWPHONE.name());
            boolean isViewTitle = _recType == 1 && KSUtil.isNotEmpty(recContent)&&viewPhone;
            if(isViewTitle){
            	recContent =praseOnlineContentLink(recContent);
            }
        }else if(data instanceof MessageBean) {
            MessageBean f = (MessageBean)data;
            sender = KSUtil.getString(f.getSenderName());
            sendTime = KSUtil.dateToTimestampString(f.getSendTime());
            // For a MessageBean, localId is taken from getLanguageType and localStatus is forced
            // to 12, so a type 7 rendering of it gets the clickable resend link.
            recContent = KSUtil.getString(f.getMsgContent().toString());
            localId = KSUtil.getString(f.getLanguageType());
            localStatus = 12;
        }else if(data instanceof OcRobotRecordForm) {
            OcRobotRecordForm f = (OcRobotRecordForm)data;
            sender = KSUtil.getString(f.getSender());
            sendTime = KSUtil.dateToTimestampString(f.getAddTime());
            recContent = KSUtil.getString(f.getContent());
            // A robot record is drawn as type 5 when getIsRobot is true and as type 1 otherwise.
            // isRobot = 1 removes the onclick from titles if the content turns out to be a
            // question list.
            _recType = KSUtil.isTrue(f.getIsRobot())?5:1;
            isRobot = 1;
        }else if(data instanceof WxDialogRecordForm){
            WxDialogRecordForm f = (WxDialogRecordForm)data;
            sender = KSUtil.getString(f.getSender());
            sendTime = KSUtil.dateToTimestampString(f.getSendTime());
            recContent = KSUtil.getString(f.getContent());
            Date dt = f.getSendTime();
            
            // isString decides whether angle brackets are escaped further down. It starts true, is
            // cleared for XML media messages and is restored for XML text messages.
            boolean isString = true;
            if(recContent.startsWith("<xml>")){
                // XML payloads are flattened into tag/value pairs by analyzeWxXml2Map, and MsgType
                // then selects how the content is rebuilt.
                Map<String,String> resultMap = analyzeWxXml2Map(recContent);
                
                String msgType = resultMap.get("MsgType");
                isString = false;
                if("text".equals(msgType)){
                    recContent = resultMap.get("Content");
                    isString = true;
                }else if("image".equalsIgnoreCase(msgType)){
                    recContent = resultMap.get("PicUrl");
                    // For images at least 24 hours old (checkWxTimeOver), PicUrl is replaced by an
                    // archived copy on the file host at /upload/wx/<yyyy/MM/dd of the send
                    // time>/<MediaId>.jpg. Newer images keep PicUrl.
                    if(checkWxTimeOver(dt)){
                        recContent = Httptools.getFileHost() + "/upload/wx/" + new SimpleDateFormat("yyyy/MM/dd").format(dt) + "/" + resultMap.get("MediaId") + ".jpg";
                    }
                    recContent = "<img src=\""+recContent+"\"/>";
                }else if("voice".equalsIgnoreCase(msgType)){
                    // A voice message becomes a clickable voice icon. Its handlers (playVoice,
                    // playOver, playOut, playDown) come from createVoiceJS. The mp3 URL follows
                    // the same dated /upload/wx path as images, and the MediaId becomes the
                    // element id that setPlayStart and setPlayStop look up.
                    String amr_url = Httptools.getFileHost() + "/upload/wx/" + new SimpleDateFormat("yyyy/MM/dd").format(dt) + "/" + resultMap.get("MediaId") + ".mp3";
                    
                    String voiceImgUrl = Httptools.getBsHost()+"/images/weixin/voice.jpg";
                    
                    recContent = new StringBuilder().append("<img src=\"").append(voiceImgUrl).append("\"")
                            .append(" onclick=\"playVoice(this,'").append(amr_url).append("')\"")
                            .append(" id=\"").append(resultMap.get("MediaId")).append("\"")
                            .append(" onmouseover=\"playOver(this)\" onmouseout=\"playOut(this)\" onmousedown=\"playDown(this)\"")
                            .append(" style=\"margin-top:5px;\"/>").toString();
                    
                    // Non-blank Recognition text is appended right after the icon, so the
                    // recognised words are shown next to the voice control.
                    String recognition = StringUtils.trimToNull(resultMap.get("Recognition"));
                    if(recognition != null){
                        recContent = recContent + recognition;
                    }
                }else if("video".equalsIgnoreCase(msgType)){
                    String mp4_url = Httptools.getFileHost() + "/upload/wx/" + new SimpleDateFormat("yyyy/MM/dd").format(dt) + "/" + resultMap.get("MediaId") + ".mp4";
                    
                    // When ThumbMediaId is present, the preview is the archived jpg named after
                    // MediaId in the dated folder, not after ThumbMediaId. Without it, the generic
                    // video.jpg from the BS host is used.
                    String thumb_url = StringUtils.trimToNull(resultMap.get("ThumbMediaId")); 
                    String videoImgUrl = Httptools.getBsHost()+"/images/weixin/video.jpg";
                    if(thumb_url != null){
                        videoImgUrl = Httptools.getFileHost() + "/upload/wx/" + new SimpleDateFormat("yyyy/MM/dd").format(dt) + "/" + resultMap.get("MediaId") + ".jpg";
                    }
                    recContent = "<img src=\""+videoImgUrl+"\" onclick=\"playVideo(this,'"+mp4_url+"')\" id=\""+resultMap.get("MediaId")+"\"/>";
                }
                
            }else if(recContent.startsWith("{") && recContent.endsWith("}")){
                // JSON payloads carry msgtype plus a nested object holding media_id. A text type
                // leaves the JSON text in place with isString true. Image, voice and video types
                // build the same img markup as the XML path, except that images never use PicUrl.
                // If parsing or a missing key throws, the error is logged and the content is
                // treated as plain text.
                try{
                    JSONObject jsonObject = JSONObject.fromObject(recContent);
                    String msgType = jsonObject.getString("msgtype");
                    isString = "text".equals(msgType);
                    if("image".equalsIgnoreCase(msgType)){
                        String pic_id = jsonObject.getJSONObject("image").getString("media_id");
                        String pic_url = Httptools.getFileHost() + "/upload/wx/" + new SimpleDateFormat("yyyy/MM/dd").format(dt) + "/"+pic_id + ".jpg";
                        recContent = "<img src=\""+pic_url+"\"/>";
                    }else if("voice".equalsIgnoreCase(msgType)){
                        String amr_id = jsonObject.getJSONObject("voice").getString("media_id");
                        String amr_url = Httptools.getFileHost() + "/upload/wx/" + new SimpleDateFormat("yyyy/MM/dd").format(dt) + "/"+amr_id + ".mp3";
                        String voiceImgUrl = Httptools.getBsHost()+"/images/weixin/voice.jpg";
                       recContent = "<img src=\""+voiceImgUrl+"\" onclick=\"playVoice(this,'"+amr_url+"')\" id=\""+amr_id+"\" style=\"margin-top:5px;\"/>";
                    }else if("video".equalsIgnoreCase(msgType)){
                        String mp4_id = jsonObject.getJSONObject("video").getString("media_id");
                        String mp4_url = Httptools.getFileHost() + "/upload/wx/" + new SimpleDateFormat("yyyy/MM/dd").format(dt) + "/"+mp4_id + ".mp4";
                        String videoImgUrl = Httptools.getBsHost()+"/images/weixin/video.jpg";
                        recContent = "<img src=\""+videoImgUrl+"\" onclick=\"playVideo(this,'"+mp4_url+"')\" id=\""+mp4_id+"\"/>";
                    }
                }catch(Exception e){
                    PrintInfoUtil.print(e);
                    isString = true;
                }
            }
            
            // Content of one character or fewer skips this step. The regex replaces each '<' that
            // opens a run ending in '>' with &lt;, so "<b>hi</b>" becomes "&lt;b>hi&lt;/b>".
            // Escaping runs before checkWxEmotions, which keeps the img tags inserted for emotions
            // intact. Finally, newlines become <br/>.
            if(recContent != null && recContent.length()>1){
                if(isString){
                    recContent = recContent.replaceAll("(?ims)<([^<]+>)","&lt;$1");
                }
                recContent = checkWxEmotions(recContent).replace("\n", "<br/>");
            }
            // The record's own recType overrides the _recType the caller passed in.
            if(f.getRecType() != null){
                _recType = f.getRecType();
            }
        }
        
        String divStyle = "";
        // Type 5 always uses the customer name class (getNameColor(2)). It renders content that is
        // a JSON array of objects as a numbered question list, and any other content as a plain
        // message span.
        if(_recType == 5) {
            sb.append("<div class=\"msg_out\">");
            sb.append("<div>");
            sb.append("<span class=\"").append(getNameColor(2)).append("\">");
            sb.append(sender);
            sb.append("</span>");
            sb.append(" <span class=\"time\">");
            sb.append("(" + sendTime + ")");
            sb.append("</span></div>");
            // String.matches needs the whole string to match, and '.' does not cross line breaks.
            // A JSON array that contains a newline therefore falls through to the plain message
            // branch.
            if(recContent.matches("^\\[\\{.*\\}\\]$")){
                sb.append("<div class=\"answer\">");
                sb.append(Messages.base_isquestion);
                sb.append("<ul>");
                JSONArray jsonArray = JSONArray.fromObject(recContent);
                // The start id is the sum of two non-negative ints held in a long, so it cannot
                // overflow. Each title's onclick uses the current value and the answer div is then
                // written with the same value before the increment. For example, a start of 700
                // gives pairs 700, 701 and so on.
                long answerId = RandomUtils.nextInt()+RandomUtils.nextInt();
                for (Iterator<?> iterator = jsonArray.iterator(); iterator.hasNext();) {
                    JSONObject jsonObject = (JSONObject)iterator.next();
                    // Once any item has isNew true, isRobot stays 1 for that item and every item
                    // after it, so their titles get no onclick.
                    if(jsonObject.has("isNew") && jsonObject.getBoolean("isNew")){
                        isRobot = 1;
                    }
                    sb.append("<li><DIV class=\"ansTitle\"><div class=\"robot\"");
                    if(isRobot==0)sb.append(" onclick=KS.viewAnswer(").append(answerId).append(")");
                    sb.append(">");
                    sb.append(jsonObject.getString("title"));
                    sb.append("</div></DIV>");
                    sb.append("<DIV id=\"answerC").append(answerId++).append("\" style=\"DISPLAY:none\">");
                    // answerContent wins over content. When an item has neither, its hidden answer
                    // div is left empty.
                    if(jsonObject.containsKey("answerContent")){
                        sb.append(jsonObject.getString("answerContent"));
                    }else if(jsonObject.containsKey("content")){
                        sb.append(jsonObject.getString("content"));
                    }
                    sb.append("</DIV></li>");
                }
                sb.append("</ul></div>");
            }else{
                sb.append("<div class=\"msg\"><span class=\"").append(getContentsColor(2)).append("\">");
                // getMessage with type 2 returns the text unchanged. Returning "" on empty text
                // drops the whole record, header included, and the track, type 3 and type 7
                // branches below do the same.
                String msg = getMessage(recContent, 2) ;
                if(KSUtil.isEmpty(msg))return "";
                sb.append(msg);
                sb.append("</span></div>");
            }
            sb.append("</div>");
        }else if(_recType == 4) {
            // Track entries run their content through getMessage type 4, which expands ┣...┫
            // tokens via getSystemOrTrackValue. Type 6 below is identical except that the send
            // time is prefixed.
            sb.append("<div class=\"track\">");
            String msg = getMessage(recContent, 4) ;
            if(KSUtil.isEmpty(msg))return "";
            sb.append(msg);
            sb.append("</div>");
        }else if(_recType == 6) {
            sb.append("<div class=\"track\">");
            sb.append(sendTime+" ");
            String msg = getMessage(recContent, 4) ;
            if(KSUtil.isEmpty(msg))return "";
            sb.append(msg);
            sb.append("</div>");
        }else if(_recType == 8) {
            // Type 8 shows the content after the tdvi_diainlet label, inserted without any further
            // processing.
            if(KSUtil.isEmpty(recContent))return "";
            sb.append("<div class=\"msg_remark\" style=\"margin-top:3px;margin-bottom:3px;\"><span class=\"remarkTitle\">[").append(Messages.tdvi_diainlet).append("]：</span><span style=\"color: #666;font-size: 13px;\">").append(recContent).append("</span>");
            sb.append("</div>");
        }else {
            // Types 3 and 7 and the default layout share the closing div appended at the end of
            // this else block.
            if(_recType == 3) {
                sb.append("<div class=\"msg_out\">");
                sb.append("<span class=\"").append(getContentsColor(_recType)).append("\">");
                sb.append(sendTime+" ");
                String msg = getMessage(recContent, 3) ;
                if(KSUtil.isEmpty(msg))return "";
                sb.append(msg);
                sb.append("</span>");
            }else if(_recType == 7) {
            	sb.append("<div class=\"msg_out\">");
                sb.append("<span class=\"reSendMsg\">");
                sb.append(sendTime+" ");
                String msg = getMessage(recContent, 3) ;
                if(KSUtil.isEmpty(msg))return "";
                sb.append(msg);
                sb.append("</span>");
                // Only localStatus 12 gives a clickable link that calls the page's reSendMsg with
                // the local id. The &#39; entities turn into quotes inside the HTML attribute.
                if(localStatus==12){
                    sb.append("<span class=\"reSend\" onclick=\"reSendMsg(&#39;"+localId+"&#39;,this)\">"+Messages.message_send_resend+"</span>");
                }else{
                    sb.append("<span class=\"reSended\">"+Messages.message_send_resend+"</span>");
                }
                sb.append("</div>");
            }else{
                // The default layout covers type 1, type 2 and every unhandled number. It adds
                // status="14" only for a TdDialogRecordForm whose local status equals 14.
                sb.append("<div class=\"msg_out\" id=\"out_").append(localId).append("\"");
                if(data instanceof TdDialogRecordForm && NumberUtils.isValueEqualTo(((TdDialogRecordForm)data).getLocalStatus(),14)){
                    sb.append(" status=\"").append(14).append("\"");
                }
                sb.append(">");
                sb.append("<div>");
                sb.append("<span class=\"").append(getNameColor(_recType)).append("\">");
                sb.append(sender);
                sb.append("</span>");
                sb.append(" <span class=\"time\">");
                sb.append("(" + sendTime + ")");
                sb.append("</span></div>");
                sb.append("<div class=\"msg_c\"");
                // An unhandled type gets an empty class from getContentsColor, so its text has no
                // colour rule.
                sb.append("><span class=\"").append(getContentsColor(_recType)).append("\"");
                if(StringUtils.trimToNull(localId)!=null)sb.append(" id=\"msg_").append(localId).append("\"");
                sb.append(">");
                // Content here is inserted directly, without getMessage. Any escaping or masking
                // has already happened in the extraction phase.
                sb.append(recContent);
                sb.append("</span></div>");
            }
            sb.append("</div>");
        }
        return sb.toString();
    }
	/**
	 * Scans the text character by character. Tags and whole <a ...>...</a> spans are copied
	 * unchanged, and only the text between them goes through editeString, so digits inside URLs
	 * and attributes are never masked. For example, "tel 13800001111<br>" gives the masked span
	 * followed by "<br>". Any exception, such as reading past the end when the text ends in '<',
	 * is logged and the input is returned unchanged.
	 */
	public static String praseOnlineContentLink(String content) {
		 String res2 = content;
		if(KSUtil.isEmpty(content))return content;
		try{
	        int len = content.length();  
	        int point = 0;

	        // ps is the start of the pending segment not yet copied to res, or -1 when there is
	        // none.
	        int ps = -1;
	        // set after a non-link tag opens outside a link; the next '>' copies that tag unchanged
	        boolean inTag = false;
	        // stack counts nested link openings, and impoint stays true until the matching </a>
	        // brings the count back to zero.
	        int stack = 0;
	        boolean impoint = false;
	        StringBuilder res = new StringBuilder();  
	        do{ 
	            if(ps == -1)ps = point;  
	            char c = content.charAt(point);  

	            if(c == '<'){
	                // Outside a link, the text collected so far is masked and flushed before the
	                // tag starts, and the new segment then begins at '<'.
	                if(!impoint){
	                    String str = content.substring(ps,point);
	                    if(str.length()>0){ 
	                       str =  editeString(str);
	                       res.append(str);
	                       ps = point;
	                    }
	                }
	                point ++;  
	                c = content.charAt(point);  
	                // Only "<a " or "<A " followed by a space opens a link. A bare "<a>" is
	                // handled like any other tag.
	                if((c=='a'||c=='A')&&content.charAt(point+1)==' '){
	                    if(impoint){
	                        stack ++;
	                    }else{
	                        impoint = true; 
	                        stack = 1;
	                    }
	                }else if(c=='/'){
	                    point ++;  
	                    c = content.charAt(point);
	                    if(c=='a'||c=='A'){
	                        point ++;  
	                        c = content.charAt(point);
	                        if(c=='>'){
	                            stack --;
	                            if(stack == 0){
	                                impoint = false;
	                                point ++;
	                                res.append(content.substring(ps,point));
	                                inTag = false;
	                                ps = -1;
	                                continue;
	                            }
	                        }
	                    }
	                }
	                // A tag opened outside a link is copied as it is once its '>' arrives.
	                if(!impoint){
	                    inTag = true;
	                }
	            }else if(c == '>'){
	                // A '>' that does not close such a tag stays part of the pending text and is
	                // only skipped over.
	                if(inTag){
	                    point ++;
	                    res.append(content.substring(ps,point));
	                    inTag = false;
	                    ps = -1;  
	                }else{
	                    point ++;
	                }
	            }else{  
	                point ++;  
	            }  
	        }  
	        while(len>point);  

	        // Text left after the last tag is masked and appended the same way as text before a
	        // tag.
	        if(ps!=-1){
	            String str = content.substring(ps);
	            if(str.length()>0){    
	            	str =  editeString(str);
	                res.append(str);
	                ps = point;
	            }
	        }
	        res2 = res.toString();  
 		}catch(Exception e){
 			PrintInfoUtil.print(" 解析在线客服消息-链接地址",e);
 		}
		return  res2;
	}
    // masks digit runs that look like phone numbers, keeping only the first three digits
    private static String editeString(String content) { 
    	 // The pattern needs a digit, at least five digits or hyphens, then a digit, so runs of
    	 // seven or more characters qualify. For example, "0571-8888" becomes "057****" inside a
    	 // phoneLink span, while "123456" is left alone. The onclick calls alerphone in the
    	 // hosting page.
    	 String c = content;
         Pattern p = Pattern  
                 .compile("\\d[-\\d]{5,}\\d");
         Matcher m = p.matcher(content);  
         StringBuffer sb = new StringBuffer();
         while (m.find()) { 
        	 String s=m.group().substring(0,3);
             m.appendReplacement(sb, "<span class=\"phoneLink\" onclick=\"alerphone()\" >"+s+"****"+"</span>");
         } 
         m.appendTail(sb);
         if(sb.length()>1){
        	 c = sb.toString();
         }
         return c;
    } 
    
    /**
     * Maps each flat <Tag>value</Tag> pair to its value, with any CDATA wrapper removed. The full
     * input is also stored under "wxXml". For example,
     * "<xml><MsgType><![CDATA[text]]></MsgType><Content>hi</Content></xml>" gives MsgType=text and
     * Content=hi. A repeated tag keeps its last value. Empty input gives an empty map, without
     * wxXml.
     */
    public static Map<String,String> analyzeWxXml2Map(String recContent){
        Map<String,String> resultMap = new HashMap<String,String>();
        if(KSUtil.isEmpty(recContent))return resultMap;
        resultMap.put("wxXml", recContent);
        // The leading "<xml>" (the '<' is optional in the pattern) and the trailing "</xml>" are
        // stripped first. This stops the outer element from matching as one pair that would
        // swallow all the others. The lazy value plus the \1 back-reference ends each value at its
        // own closing tag.
        Matcher m = Pattern.compile("(?ims)<([^<>]*)>(<!\\[CDATA\\[)?(.*?)(\\]\\]>)?</\\1>").matcher(recContent.replaceAll("^<?xml>|</xml>$", ""));
        while(m.find()){
            resultMap.put(m.group(1), m.group(3));
        }
        return resultMap;
    }
    
    /**
     * Prints the result of converting a run of code-form emotions, which shows what
     * checkWxEmotions produces.
     */
    public static void main(String[] args) {
        System.out.println(checkWxEmotions("/::)/::~/::B/::|/:8-)/::</::$/::X/::Z/::'(/::-|/::@/::P/::D/::O/::(/::+/:--b/::Q"));
    }
    
    /**
     * Builds one alternation regex from every key on each call, then replaces each match with an
     * img pointing at the mapped gif under the BS host's /images/weixin/. Text shorter than three
     * characters is returned unchanged; no key is shorter than three characters.
     */
    private static String checkWxEmotions(String content){
        if(content.length()<3)return content;
        StringBuffer str = new StringBuffer("(?is)");
        for (Iterator<String> it = wxEmotionsMap.keySet().iterator(); it.hasNext();) {
            String emotion = it.next();
            // The buffer starts as the five-character flag prefix "(?is)", so a '|' goes before
            // every key except the first.
            if (str.length() > 5)str.append("|");
            // Characters that are regex operators in the keys ( - + * ^ ( ) [ ] | $ ? ) are
            // backslash-escaped so each key matches literally. For example, "/::)" becomes
            // "/::\)".
            str.append(emotion.replaceAll("([-+*^()\\]\\[\\|\\$\\?])", "\\\\$1"));
        }
        Matcher m = Pattern.compile(str.toString()).matcher(content);
        // The same buffer is reused as the output of appendReplacement once the pattern has been
        // compiled from it.
        str.setLength(0);
        while(m.find()){
            String em = m.group();
            m.appendReplacement(str, "<img src=\"" + Httptools.getBsHost()+"/images/weixin/" + wxEmotionsMap.get(em) + "\"/>");
        }
        m.appendTail(str);
        return str.toString();
    }
    
    /**
     * Returns true when dt is 86,400,000 ms (24 hours) or more before now. A time exactly 24 hours
     * old counts as over. A null date throws.
     */
    public static boolean checkWxTimeOver(Date dt){
        if(dt.getTime() > System.currentTimeMillis()-24*60*60*1000L)
            return false;
        else
            return true;
    }
    
    /**
     * Types 3 and 4 expand ┣...┫ tokens through getSystemOrTrackValue, and every other type
     * returns the text unchanged. Null text gives "". If the expansion throws, or a null type
     * fails to unbox inside the try, the raw text is returned.
     */
    private static String getMessage(String data,Integer type) {
        if(data == null)return "";
        try {
            String rs = null;
            switch (type) {
                case 1 :
                    rs = data;
                    break;
                case 2 :
                    rs = data;
                    break;
                case 3 :
                case 4 :
                    rs = getSystemOrTrackValue(data);
                    break;
                default :
                    rs = data;
            }
            return rs;
        } catch (Exception e) {}
        return data;
    }
    
    /**
     * Unlike String.replace, it searches again from the start after every substitution, so
     * replacements can cascade. For example, ("abcc","bc","b") gives "abc" and then "ab". value
     * must be non-empty and must not occur within replacement, or the loop never ends.
     */
    public static String replaceAll(String source,String value,String replacement){
        int sp = -1;
        while( (sp = source.indexOf(value)) != -1 ){
            source =  new StringBuffer(source.substring(0, sp)).append(replacement).append(source.substring(sp+value.length())).toString();
        }
        return source;
    }
    
    /**
     * Returns four slots. [0] is the page title after curTitle=" (ten characters stripped, "" if
     * absent). [1] is the href after "cur=true href=" (fourteen characters stripped). [2] is
     * "true" or "false" for the presence of _kskw=true. [3] is the _kspl=" value (seven characters
     * stripped). [1] and [3] stay null when not found. For example, curTitle="Home" gives "Home".
     */
    public static String[] parseTrack2TitleAndUrl(String viewTrack){
        String[] rs = new String[4];
        String trackurl = filterValueByRegex(viewTrack, "(curTitle=[\"'][^\"^']+)");
        if(StringUtils.isNotEmpty(trackurl) && trackurl.length()>10){
            rs[0] = trackurl.substring(10, trackurl.length());
        }else{
            rs[0] = "";
        }
        trackurl = filterValueByRegex(viewTrack, "(cur=true href=[\\S]+)");
        // filterValueByRegex returns "" when nothing matches or viewTrack is null, so length()
        // here cannot throw. The href runs to the next whitespace, so a trailing quote or '>'
        // stays in it.
        if(trackurl.length()>14){
            rs[1] = trackurl.substring(14, trackurl.length());
        }
        
        if(viewTrack!=null && viewTrack.indexOf("_kskw=true")!=-1){
            rs[2] = "true";
            trackurl = filterValueByRegex(viewTrack, "(_kspl=[\"][^\"]+)");
            if(StringUtils.isNotEmpty(trackurl) && trackurl.length()>7){
                rs[3] = trackurl.substring(7, trackurl.length());
            }
        }else{
            rs[2] = "false";
        }
        return rs;
    }
    
    /**
     * Replaces each ┣...┫ token with a localized message. The token body is split on § if it
     * contains one and on commas otherwise. The first piece is a message key, and the remaining
     * pieces fill {1}, {2} and so on via getReplaceMessage. Null input gives "".
     */
    public static String getSystemOrTrackValue(String viewTrack) {
        if(viewTrack == null)return "";
        String regr = "(┣[^┫┣]*┫)";
        StringBuffer str = new StringBuffer();
        Matcher m = Pattern.compile(regr).matcher(viewTrack);
        String txt = null;
        while (m.find()) {
            txt = m.group(0);
            String key = txt.substring(1, txt.length() - 1);
            String[] keys2 = null;
            // String.split drops trailing empty strings. Appending a space keeps a final empty
            // field, so "k§a§" splits to ["k","a"," "] and {2} becomes a space instead of staying
            // as literal {2}.
            if(key.endsWith("§")){
                key = key + " ";
            }
            if(key.indexOf("§")!=-1){
                keys2 = key.split("§");
            }else{
                keys2 = key.split(",");
            }
            
            // When the RE_OCVIEWSOURCE config is not enabled, jump keys are rewritten to enter
            // keys and the last field is moved into the slot the new template reads. For example,
            // ["msg_content_track_jump_search_s","x","y","z"] becomes key msg_content_track_enter
            // with slot 2 = "z". The plain jump keys need at least five fields and the _s keys at
            // least three; otherwise the index error goes up to getMessage.
            if(!LocalSourceCtrl.getInstance().getLocalMemoryService().isConfigEnabled("RE_OCVIEWSOURCE")){
                String key1 = keys2[0];
                List<String> vList1 = new ArrayList<String>();
                vList1.add("msg_content_track_jump_search");
                vList1.add("msg_content_track_jump_blog");
                vList1.add("msg_content_track_jump_bbs");
                vList1.add("msg_content_track_jump_friendly");
                vList1.add("msg_content_track_jump_email");

                List<String> vList2 = new ArrayList<String>();
                vList2.add("msg_content_track_jump_search_s");
                vList2.add("msg_content_track_jump_blog_s");
                vList2.add("msg_content_track_jump_bbs_s");
                vList2.add("msg_content_track_jump_friendly_s");
                vList2.add("msg_content_track_jump_email_s");
                
                if(vList1.contains(key1)){
                    key1 = "msg_content_track_enter_stay";
                    keys2[4] = keys2[keys2.length-1];
                }else if(vList2.contains(key1)){
                    key1 = "msg_content_track_enter";
                    keys2[2] = keys2[keys2.length-1];
                }
                keys2[0] = key1;
            }
            
            keys2[0] = Messages.getLanguageString(keys2[0]);
            key = getReplaceMessage(keys2);
            try {
                // quoteReplacement keeps '$' and '\' in the localized text literal. If it throws,
                // the unquoted text is tried instead.
                m.appendReplacement(str,Matcher.quoteReplacement(key));
            } catch (Exception e) {
                PrintInfoUtil.print(e);
                m.appendReplacement(str,key);
            }
        }
        m.appendTail(str);
        return str.toString();
    }
    
    /**
     * Treats keys[0] as a template and replaces {n} with keys[n] for every n from 1 up. For
     * example, ["{1} saw {2}","A","B"] gives "A saw B". Placeholders with no matching element stay
     * in the output, and null keys gives "".
     */
    public static String getReplaceMessage(String[] keys) {
        if (keys == null)return "";
        
        String rs = keys[0];
        int pos = 1;
        while(pos < keys.length){
            try {
                rs = rs.replaceAll("\\{"+pos+"\\}", Matcher.quoteReplacement(keys[pos]));
            } catch (Exception e) {
                PrintInfoUtil.print(e);
                rs = rs.replaceAll("\\{"+pos+"\\}", keys[pos]);
            }
            pos++;
        }
        return rs;
    }
    
    
    /**
     * Maps 1 to visName, 2 to custName, and 3 or 4 to otherMsg; every other number gets an empty
     * class. These are classes defined by the style loaders.
     */
    private static String getNameColor(int v) {
        String className = null ;
        try {
            switch (v) {
                case 1 :
                    className = "visName";
                    break;
                case 2 :
                    className = "custName";
                    break;
                case 3 :
                case 4 :
                    className = "otherMsg";
                    break;
                default :
                    className = ""; 
            }
        } catch (Exception e) {
            return "";
        }
        return className;
    }
    
    /**
     * Filled lazily by setWinFontColor from the local memory service the first time
     * getContentsColor finds it null. It is fetched again on each call while it is still null.
     */
    public static McChatWinFontColorForm winFontColor ;
        
    private static void setWinFontColor() {
        McChatWinFontColorForm form = LocalSourceCtrl.getInstance().getLocalMemoryService().getChatFontColor();
        winFontColor = form;
    }

    /**
     * Same mapping as getNameColor but for message bodies, with type 7 also mapped to otherMsg.
     * Calling it triggers the lazy winFontColor load.
     */
    private static String getContentsColor(int v) {

        if(winFontColor == null) setWinFontColor();
        
        String className = null ;
        try {
            switch (v) {
                case 1 :
                    className = "visMsg";
                    break;
                case 2 :
                    className = "custMsg";
                    break;
                case 3 :
                case 4 :
                    className = "otherMsg";
                    break;
                case 7:
                    className = "otherMsg";
                    break;
                default :
                    className = ""; 
            }
        } catch (Exception e) {
            return "";
        }
        return className;
    }

    /**
     * Appends the KSCMJS helpers and an oncontextmenu handler. The handler remembers the
     * right-clicked element in KSCMJS.cur_obj and reports the context through document.title for a
     * title listener to read. It relies on IE-only document.selection, createTextRange and
     * clipboardData, and copySelect falls back to execCommand('Copy').
     */
    public static void appendContextMenuJs(StringBuilder sb) {
        sb.append("\t\t\tvar KSCMJS={\n");
        sb.append("\t\t\t\tselectAllContent:function(id){\n");
        sb.append("\t\t\t\t\tvar oRange=document.body.createTextRange();\n");
        sb.append("\t\t\t\t\tif(id)oRange.moveToElementText(document.getElementById(id));\n");
        sb.append("\t\t\t\t\toRange.select();\n");
        sb.append("\t\t\t\t\treturn true;\n");
        sb.append("\t\t\t\t},\n");	
        sb.append("\t\t\t\tcopySelect:function(txt){\n");
        sb.append("\t\t\t\t\tif(!txt)txt=document.selection.createRange().text;\n");
        sb.append("\t\t\t\t\ttry{\n");
        sb.append("\t\t\t\t\t\twindow.clipboardData.setData('Text',txt);\n");
        sb.append("\t\t\t\t\t\treturn true;\n");
        sb.append("\t\t\t\t\t}catch(e){\n");
        sb.append("\t\t\t\t\t\ttry{document.execCommand('Copy');\n");
        sb.append("\t\t\t\t\t\treturn true;}catch(ee){return false;}\n");
        sb.append("\t\t\t\t\t}\n");
        sb.append("\t\t\t\t},\n");		
       
        // openNewWindow, copyLink, getImgUrl and isOpen all read cur_obj, so they only work after
        // oncontextmenu has run at least once.
        sb.append("\t\t\t\topenNewWindow:function(lk){\n");
        sb.append("\t\t\t\t\tif(lk){window.open(lk);}else{this.cur_obj.click();}return true;\n");
        sb.append("\t\t\t\t},\n");	
        sb.append("\t\t\t\tcopyLink:function(obj){\n");
        sb.append("\t\t\t\t\tif(this.isOpen('A'))return this.copySelect(this.cur_obj.href);\n");
        sb.append("\t\t\t\t\treturn true;\n");
        sb.append("\t\t\t\t},\n");	
        sb.append("\t\t\t\tgetImgUrl:function(){\n");
        sb.append("\t\t\t\t\tvar o=this.cur_obj;\n");
        sb.append("\t\t\t\t\tvar tag=o.tagName.toUpperCase();\n");
        sb.append("\t\t\t\t\tif(tag){\n");
        sb.append("\t\t\t\t\t\tif(tag=='IMG'&&o.src){\n");
        sb.append("\t\t\t\t\t\t\treturn o.src;\n");
        sb.append("\t\t\t\t\t\t}\n");
        sb.append("\t\t\t\t\t}\n");
        sb.append("\t\t\t\t\treturn \"\";\n");
        sb.append("\t\t\t\t},\n");	
        sb.append("\t\t\t\tisOpen:function(t){\n");
        sb.append("\t\t\t\t\tif(t==undefined||t=='')t='A';\n");
        sb.append("\t\t\t\t\tvar o=this.cur_obj;\n");
        sb.append("\t\t\t\t\tvar tag=o.tagName.toUpperCase();\n");
        sb.append("\t\t\t\t\tif(tag){\n");
        sb.append("\t\t\t\t\t\tif(tag=='A'&&t=='A'&&o.href){\n");
        sb.append("\t\t\t\t\t\t\treturn true;\n");
        sb.append("\t\t\t\t\t\t}else if(tag=='IMG'&&t=='IMG'&&o.src){\n");
        sb.append("\t\t\t\t\t\t\treturn true;\n");
        sb.append("\t\t\t\t\t\t}\n");
        sb.append("\t\t\t\t\t}\n");
        sb.append("\t\t\t\t\treturn false;\n");
        sb.append("\t\t\t\t},\n");	
        sb.append("\t\t\t\tsaveToFile:function(path){\n");
        sb.append("\t\t\t\t\tdocument.charset='utf-8';\n");
        sb.append("\t\t\t\t\tif(path){document.execCommand('SaveAs',false,path);}else{document.execCommand('SaveAs',false,'');}\n");
        sb.append("\t\t\t\t\treturn true;\n");
        sb.append("\t\t\t\t},\n");	
        sb.append("\t\t\t\tprintContent:function(){window.print();return true},\n");	
        // Uses window.event when available. Otherwise it walks up the caller chain and returns the
        // first first-argument whose constructor text contains 'Event', or null.
        sb.append("\t\t\t\tgetEvent:function(){\n");	
        sb.append("\t\t\t\t\tif(window.event)return window.event;\n"); 
        sb.append("\t\t\t\t\tvar __caller=KSCMJS.getEvent.caller;\n");
        sb.append("\t\t\t\t\twhile(__caller!=null){\n");
        sb.append("\t\t\t\t\t\tvar _argument=__caller.arguments[0];\n");
        sb.append("\t\t\t  \t\t\tif(_argument){\n");
        sb.append("\t\t\t   \t\t\t\tvar _temp=_argument.constructor;\n");
        sb.append("\t\t\t   \t\t\t\tif(_temp.toString().indexOf('Event')!=-1){\n");
        sb.append("\t\t\t    \t\t\t\treturn _argument;\n");
        sb.append("\t\t\t   \t\t\t\t}\n");
        sb.append("\t\t\t  \t\t\t}\n");
        sb.append("\t\t\t\t\t\t__caller=__caller.caller;\n");
        sb.append("\t\t\t\t\t}\n");
        sb.append("\t\t\t\t\treturn null;\n");
        sb.append("\t\t\t\t}\n");	
        sb.append("\t\t\t};\n");	
        sb.append("\t\t\tdocument.oncontextmenu=function(){\n");	
        sb.append("\t\t\t\tvar ss=KSCMJS.cur_evt=KSCMJS.getEvent();\n");	
        sb.append("\t\t\t\tKSCMJS.cur_obj=ss.target || ss.srcElement;\n");	
        // The title has the form RC=<is link>§<has selection>§<is image>, for example
        // RC=true§false§false when a link is right-clicked with no text selected.
        sb.append("\t\t\t\tdocument.title='RC='+KSCMJS.isOpen('A')+'"+"§"+"'+(document.selection.createRange().text?true:false)+'"+"§"+"'+KSCMJS.isOpen('IMG');\n");	
        sb.append("\t\t\t\treturn true;\n");	
        sb.append("\t\t\t}\n");	
    }
    
    /**
     * Closes the inner table, its cell and the row that getTrTitleStart opened, so the two calls
     * must be paired.
     */
    public static void getTrTitleEnd(StringBuilder sb){
        sb.append("\t      </table></td>");
        sb.append("\t    </tr>");
    }

    /**
     * Returns {engine, keyword} taken from the last ┣...┫ token in the track. Tokens with more
     * than five fields use fields 4 and 5, and shorter tokens use fields 2 and 3, so at least four
     * fields are required. Tags are stripped from the engine, which is then replaced by a
     * CcConstant.Searchs name if found. With no token both slots stay null, and a null track
     * throws.
     */
    public static String[] parseTrack2SearchEngineAndKeyword(final String viewTrack){
        String[] data = new String[2];
        String regr = "(┣[^┫^┣]*┫)";
        String txt = null;
        Matcher m = Pattern.compile(regr).matcher(viewTrack);
        while (m.find()) {
            txt = m.group(0);
            String key = txt.substring(1, txt.length() - 1);
            PrintInfoUtil.print("解析轨迹的 key = " + key);
            String key1 = null;
            String key2 = null;
            String[] keys2 = null;
            if(key.indexOf("§")!=-1){
                keys2 = key.split("§");
            }else{
                keys2 = key.split(",");
            }
            
            if(keys2.length>5){
                key1 = keys2[4];
                key2 = keys2[5];
            }else{
                key1 = keys2[2];
                key2 = keys2[3];
            }
            
            key2 = (key2!=null?key2.replaceAll("</?[a-zA-Z]+[^>]*?>", ""):key2);
            for (CcConstant.Searchs v : CcConstant.Searchs.values()) {
                String searchName = KSUtil.getString(v.name());
                // Matches when the lowercase engine text contains the constant's name, or when the
                // text equals the constant's url exactly. The first constant that matches wins.
                if (key2.toLowerCase().indexOf(searchName.toLowerCase())!=-1|| v.url().equals(key2.toLowerCase())) {
                    key2 = searchName;
                    break;
                }
            }
            PrintInfoUtil.print("搜索引擎："+key2+"  关键词："+key1);
            data[0] = key2;
            data[1] = key1;
        }
        return data;
    }
    
    /**
     * Removes script blocks, style blocks, complete tags, and finally any '<' left without a
     * closing '>' together with everything after it. For example, "a < b" becomes "a ". Only
     * &nbsp; is decoded, to a space, and other entities stay. Any exception gives "".
     */
    public static String Html2Text(String html){
        if(html == null)return "";
        String inputString = html;
        String htmlStr = "";
        String textStr = "";
        Pattern p_script;
        Matcher m_script;
        Pattern p_style;
        Matcher m_style;
        Pattern p_html;
        Matcher m_html;
        Pattern p_html1;
        Matcher m_html1;
        try {
            htmlStr = inputString;
            String regEx_script = "<[\\s]*?script[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?script[\\s]*?>";
            String regEx_style = "<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>";
            String regEx_html = "<[^>]+>";
            String regEx_html1 = "<[^>]+";
            p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
            m_script = p_script.matcher(htmlStr);
            htmlStr = m_script.replaceAll("");
            p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
            m_style = p_style.matcher(htmlStr);
            htmlStr = m_style.replaceAll("");
            p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
            m_html = p_html.matcher(htmlStr);
            htmlStr = m_html.replaceAll("");
            p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
            m_html1 = p_html1.matcher(htmlStr);
            htmlStr = m_html1.replaceAll("");
            textStr = htmlStr.replaceAll("&nbsp;", " ");
        } catch (Exception e) {}
        return textStr;
    }
    
    /**
     * Returns the whole first match, or "" when there is none. An invalid regex or a null message
     * is logged and also gives "".
     */
    public static String filterValueByRegex(String message,String regex){
        String visitorCode = "";
        try {
            Matcher m = Pattern.compile(regex).matcher(message);
            if (m.find()) {
                visitorCode = m.group(0);
            }
        } catch (Exception e) {
            PrintInfoUtil.print(e);
        }
        return visitorCode;
    }
    
    /**
     * Opens the cont1 wrapper, the title div cont1_<tglevel> and a table body, all of which
     * getDivTitleEnd must close. Levels above 1 add top padding. loadHtmlForHistoryVisitorInfo
     * styles levels 1 to 3 with different offsets into one icon image.
     */
    public static void getDivTitleStart(StringBuilder sb ,String titleName ,int tglevel){
        sb.append("\t<div class=\"cont1\" ").append(tglevel>1?"style=\"padding-top:10px;\"":"").append(">");
        sb.append("\t\t<div class=\"cont1_"+tglevel+"\">");
        sb.append(titleName);
        sb.append("\t\t</div>");
        sb.append("\t\t<div class=\"cont1_m\"></div>");
        sb.append("\t\t<div style=\"padding-top:3px;clear:left;\">");
        sb.append("\t\t   <table class=\"innerTb\" cellspacing=\"0\" cellpadding=\"0\" width=\"98%\" border=\"0\">");
        sb.append("\t\t   \t<tbody>");
    }
    
    public static void getDivTitleEnd(StringBuilder sb ){
        sb.append("\t      </tbody></table>");
        sb.append("\t  </div>");
        sb.append("</div>");
    }
    
    /**
     * Writes a title row and opens a row, a cell and an inner table that getTrTitleEnd closes.
     */
    public static void getTrTitleStart(StringBuilder sb ,String titleName){
        sb.append("\t\t<tr>");
        sb.append("\t\t  <td class=\"title\">"+titleName+"</td>");
        sb.append("\t    </tr>");
        sb.append("\t\t<tr>");
        sb.append("\t\t  <td><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"innerTb\">");
    }
    
    /**
     * Writes a label/value row. Both values are concatenated as given, so a null value shows as
     * "null", and callers escape user text before passing it in.
     */
    public static void getTrContent(StringBuilder sb ,String tpName ,Object tvName){
        sb.append("\t\t    <tr>");
        sb.append("\t\t      <td class=\"label\">"+tpName+"</td>");
        sb.append("\t\t      <td class=\"distext\">" + tvName + "</td>");
        sb.append("\t        </tr>");
    }
    
    /**
     * Same row as getTrContent, with an id on the value cell so page script can find it, for
     * example "_info" or "_diaPage".
     */
    public static void getTrContent(StringBuilder sb ,String tpName ,Object tvName, String id){
        sb.append("\t\t    <tr>");
        sb.append("\t\t      <td class=\"label\">" + tpName + "</td>");
        sb.append("\t\t      <td class=\"distext\" id=\"" + id + "\">" + tvName + "</td>");
        sb.append("\t        </tr>");
    }
    
    /**
     * The link calls changeViName(recId). That sets the title to "VI=<recId>", which the listener
     * from addListeners turns into opening the visitor-info editor.
     */
    public static void getTrContentVisitorName(StringBuilder sb ,String tpName ,String tvName,Long recId){
        sb.append("\t\t    <tr>");
        sb.append("\t\t      <td class=\"label\">"+tpName+"</td>");
        sb.append("\t\t      <td class=\"distext\">" + tvName + "\t\t\t<span style=\"padding-left:5px;\">");
        sb.append("\t\t\t<span class=\"link\" title=\"" + Messages.visitor_name_changetip + "\"");
        sb.append("\t\t\tonClick=\"changeViName(&quot;" + recId + "&quot;)\"");
        sb.append("\t\t\t>" + Messages.visitor_name_change + "</span>");
        sb.append("\t\t\t</span></td>");
        sb.append("\t        </tr>");
    }
    
    /**
     * The link calls submitIpErrorReport(ip, tvName). That sets the title to "IP=<ip>§<tvName>",
     * which addListeners passes to openKSMIplocation.
     */
    public static void getTrContentErrorIpSource(StringBuilder sb ,String tpName ,String tvName,String ip){
        sb.append("\t\t    <tr>");
        sb.append("\t\t      <td class=\"label\">"+tpName+"</td>");
        sb.append("\t\t      <td class=\"distext\">" + tvName + "\t\t\t<span style=\"padding-left:5px;\">");
        sb.append("\t\t\t<span class=\"link\" title=\"" + Messages.visitor_dialog_title + "\"");
        sb.append("\t\t\tonClick=\"submitIpErrorReport(&quot;" + ip + "&quot;,&quot;"+tvName+"&quot;)\"");
        sb.append("\t\t\t>" +Messages.visitor_dialog_visitor+"</span>");
        sb.append("\t\t\t</span></td>");
        sb.append("\t        </tr>");
    }
    
    /**
     * The href is also used as the hover title, and the link opens in a new window.
     */
    public static String createLink(String linkHref,String linkText){
        StringBuffer sbf = new StringBuffer();
        sbf.append("<a href=\"").append(linkHref).append("\" target=\"_blank\"");
        sbf.append(" title=\"").append(linkHref).append("\"");
        sbf.append(">").append(linkText).append("</a>");
        return sbf.toString();
    }
    
    public static String createLinkWithoutParam(String linkHref){
        return createLink(linkHref,KSUtil.getFilterString(linkHref, "(http://[^\\s?=&]*)", 1));
    }
    
    /**
     * Same base rules as loadMessageRecordStyle, but a null form leaves the colour classes out
     * instead of using defaults. It adds recordBar and recordBarAt, whose plus and minus icons
     * come from the core host.
     */
    public static String loadVisitorHistoryStyle(McChatWinFontColorForm winFontColor){
        StringBuilder sb = new StringBuilder();
        sb.append("<style type=text/css>");
        sb.append("body{font-family:微软雅黑;margin:0; OVERFLOW-Y: auto; font-size:12px;background-color:").append(getDialogRecordBackColor()).append(";").append("}");
        sb.append("p{margin:0}a:link,a:visited{color:#09F;}");
        sb.append(".answer{padding-left:15px;}");
        sb.append(".answer ul{margin:0px;padding-left:25px;list-style: decimal;}");
        sb.append(".answer ul li{line-height: 150%;}");
        sb.append(".answer ul li .ansTitle{}");
        sb.append(".answer ul li .robot{color:blue;cursor:pointer;}");
        sb.append(".answer ul li font{line-height:100%;}");
        
        if(winFontColor != null){
            sb.append(".visName{color:").append(winFontColor.getVisitorName()).append(";font-weight:bold;font-size:13px;}");
            sb.append(".visMsg{color:").append(winFontColor.getVisitorMsg()).append(";font-size:").append(getDialogRecordFontSize()).append("px; }");
            sb.append(".custName{color:").append(winFontColor.getCustomerName()).append(";font-weight:bold;font-size:13px;}");
            sb.append(".custMsg{color:").append(winFontColor.getCustomerMsg()).append(";}");
            sb.append(".otherMsg{color:").append(winFontColor.getOther()).append(";font-size:13px;}");
        }
        sb.append(".msg_out{margin:7px 5px 0px 5px;font-size:14px;}");
        sb.append(".msg_out .time{color:#999;font-size:13px;}");
        sb.append(".msg_out .msg{padding-left:15px;}");
        sb.append(".track{padding:5px 3px 0px 3px;font-size:12px;line-height:190%; border-bottom:0px dashed #999;}");
        sb.append(".msg_out .msg_c{padding-left:15px;display:inline-block;}");
        // recordBar shows add.gif and recordBarAt shows sub.gif. The history builders emit
        // recordBarAt first, and KS.toggleClass swaps between the two.
        sb.append(".recordBar{color:#014687;font-weight:bold; border-bottom:1px dashed #014687;FONT-SIZE: 13px; MARGIN: 7px 0px 3px;padding-left:15px;background:url(" + Httptools.getCoreHost() + "/images/onlineCs/add.gif) no-repeat 3px 2px;cursor:pointer;}");
        sb.append(".recordBarAt{color:#014687;font-weight:bold; border-bottom:1px dashed #014687;FONT-SIZE: 13px; MARGIN: 7px 0px 3px;padding-left:15px;background:url(" + Httptools.getCoreHost() + "/images/onlineCs/sub.gif) no-repeat 3px 2px;cursor:pointer;}");
        sb.append("img{border:0px;}");
        sb.append(".link{color:#00F;cursor:pointer;}");
        sb.append(".phoneLink{color:#00F;cursor:pointer}");
        sb.append(".link{color:#00F;cursor:pointer;}");
        sb.append("</style>");
        return sb.toString();
    }
    
    /**
     * Same KS object as loadMessageRecordRobotFunction, plus hightKeyword, toggleClass and
     * viewRecord. hightKeyword colours every occurrence of k red, using TextRange findText and
     * pasteHTML where those exist and window.find with surroundContents otherwise.
     */
    public static String loadVisitorHistoryRobotFunction(){
        StringBuilder sb = new StringBuilder();
        sb.append("KS = {");
        sb.append("\tcurrentStyle : function(obj){");
        sb.append("       return obj.currentStyle || document.defaultView.getComputedStyle(obj, null);");
        sb.append("   },");
        sb.append("\ttoggle : function(id) {");
        sb.append("        var o = document.getElementById(id);");
        sb.append("        if (o) { o.style.display = (this.currentStyle(o).display == 'none' ? 'block' : 'none'); }");
        sb.append("   },");
        sb.append("\tviewAnswer : function(t){");
        sb.append("\t\tthis.toggle('answerC'+t);");
        sb.append("\t},");
        sb.append("\thightKeyword : function(k) {"); 
        sb.append("\t\tvar keys = [[k,\"#ff0000\"]];");
        sb.append("\t\tvar bookmark;");
        sb.append("\t\tif (document.createRange) {");
        sb.append("\t\t\tvar range = document.createRange();");
        sb.append("\t\t} else {");
        sb.append("\t\t\tvar range = document.body.createTextRange();");
        sb.append("\t\t\tbookmark = range.getBookmark();");
        sb.append("\t\t}");
        sb.append("\t\tvar key;");
        sb.append("\t\tfor (var i = 0; key = keys[i]; i++) {");
        sb.append("\t\t\tif (range.findText) {");
        sb.append("\t\t\t\trange.collapse(true);");
        sb.append("\t\t\t\trange.moveToBookmark(bookmark);");
        sb.append("\t\t\t\twhile (range.findText(key[0])) {");
        sb.append("\t\t\t\t\trange.pasteHTML(range.text.fontcolor(key[1]));");
        sb.append("\t\t\t\t}");
        sb.append("\t\t\t} else {");
        sb.append("\t\t\t\tvar s, n;");
        sb.append("\t\t\t\ts = window.getSelection();");
        sb.append("\t\t\t\ts.collapse(document.body, 0);");
        sb.append("\t\t\t\twhile (window.find(key[0])) {");
        sb.append("\t\t\t\t\tvar n = document.createElement(\"span\");");
        sb.append("\t\t\t\t\tn.style.color = key[1];");
        sb.append("\t\t\t\t\ts.getRangeAt(0).surroundContents(n);");
        sb.append("\t\t\t\t}");
        sb.append("\t\t\t}");
        sb.append("\t\t}");
        sb.append("\t},");
        sb.append("\ttoggleClass : function(o) {");
        sb.append("        if (o) { o.className = (o.className == 'recordBar' ? 'recordBarAt' : 'recordBar'); }");
        sb.append("   },");
        // A numeric t becomes the id 'hdRec_'+t, while a string is used as the id itself. This
        // matches both id forms written by parseVisitorHistoryRecord2Html: hdRec_N with no history
        // name, and historyName+N otherwise.
        sb.append("\tviewRecord : function(t,obj){");
        sb.append("\t\tvar id=isNaN(t)?t:'hdRec_'+t;");
        sb.append("\t\tthis.toggle(id);this.toggleClass(obj);");
        sb.append("\t}");
        sb.append("};");
        return sb.toString();
    }
    
    /**
     * Returns a full page with an empty messageHistory div that Java fills through appendHtml or
     * clears through clearMessageHistory. Script functions report back through document.title:
     * submitIpErrorReport sets IP=, changeViName sets VI=, and getSaveJson clears it. The
     * context-menu and voice scripts are appended at the end. wideLabel only widens the label
     * column, from 70px to 79px.
     */
    public static String loadHtmlForHistoryVisitorInfo(boolean wideLabel){
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("\t<head>");
        sb.append("\t\t<BASE target=_blank >");
        sb.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
        sb.append("\t\t<style type=text/css>");
        String titleImg = "file:///" + SWTResourceManager.getDir().replace("\\", "/")
                + SWTResourceManager.getInstance().getImagePath(KSRName.getInstance().main_tdvi);
        sb.append("\t\t\t*{ padding:0px; margin:0px;font-family:'微软雅黑'}");
        sb.append("\t\t\tbody{margin:0; OVERFLOW-Y: auto; font-size:12px;background:#fff;}");
        sb.append("\t\t\t.cont1{padding-top:5px;}");
        sb.append("\t\t\t.cont1_1,.cont1_m{ float:left;}");
        sb.append("\t\t\t.cont1_m{overflow:auto;zoom:1;}");
        sb.append("\t\t\t.cont1_1{background: url(" + titleImg + ") 0 0 no-repeat; height:23px; line-height:23px; padding-left:21px; color:#3e1e1e; font-weight:bold;font-size:14px;}");
        sb.append("\t\t\t.cont1_m{height:1px;width:").append(wideLabel ? "0%" : "0%").append(";margin:11px 10px 0px 5px; border-top:1px solid #dadada; display:inherit;}");
        sb.append("\t\t\t.cont1_bot_l{ padding-left:28px;}");
        sb.append("\t\t\t.cont1_2{background: url(" + titleImg + ") 0 -24px  no-repeat; height:23px; line-height:23px; padding-left:21px; color:#3e1e1e; font-weight:bold; float:left;font-size:14px;}");
        sb.append("\t\t\t.cont1_3{background: url(" + titleImg + ") 0 -48px no-repeat; height:23px; line-height:23px; padding-left:21px; color:#3e1e1e; font-weight:bold; float:left;font-size:14px;}");
        sb.append("\t\t\t.innerTb {margin:1px 0px 0px 0px;}");
        sb.append("\t\t\t.innerTb td{padding-left:5px;line-height:21px;vertical-align:top;}");
        sb.append("\t\t\t.label{ color:#666666;font-size:12px;width:").append(wideLabel ? "79px" : "70px").append(";text-align:right;}");
        sb.append("\t\t\t.distext{color:#3e1e1e;font-size:12px;word-break:break-all;word-wrap:break-word;}");
        sb.append("\t\t\ta:link,a:visited{color:#4BB4E7;}");
        sb.append("\t\t\t.link{color:#4BB4E7;cursor:pointer;}");
        sb.append("\t\t\t.recordBar{color:#014687;font-weight:bold; border-bottom:1px dashed #014687;FONT-SIZE: 12px; MARGIN: 7px 0px 3px;padding-left:15px;background:url(" + Httptools.getCoreHost() + "/images/onlineCs/add.gif) no-repeat 3px 2px;cursor:pointer;}\n");
        sb.append("\t\t\t.recordBarAt{color:#014687;font-weight:bold; border-bottom:1px dashed #014687;FONT-SIZE: 12px; MARGIN: 7px 0px 3px;padding-left:15px;background:url(" + Httptools.getCoreHost() + "/images/onlineCs/sub.gif) no-repeat 3px 2px;cursor:pointer;}\n");
        sb.append("\t\t</style>");
        sb.append("\t</head>");
        sb.append("\t<body id='ksHistoryBody'>\n");
        sb.append("<div id='messageHistory' contentEditable=false style='word-break:break-all; width:100%; height:100%; overflow-x:hidden;'></div>");
        sb.append("<script language='javascript'>");
        sb.append("\n");
        sb.append("ksBody=document.getElementById('ksHistoryBody'); ");
        sb.append("\n");
        sb.append("mh=document.getElementById('messageHistory'); ");
        sb.append("\n");
        sb.append("function clearMessageHistory(){mh.innerHTML='';}");
        sb.append("\n");
        // Each call appends to the current content and scrolls back to the top.
        sb.append("function appendHtml(value){ ");
        sb.append("\tmh.innerHTML+=value;");
        sb.append("\tdocument.body.scrollTop=0;");
        sb.append("}");
        // Scrolls to the first element with the given name, which matches the <a name="recId">
        // anchors in the section headers.
        sb.append("function innerLink(value){");
        sb.append("   document.body.scrollTop=document.getElementsByName(value)[0].offsetTop;");
        sb.append("}");
        sb.append("function submitIpErrorReport(_sourceIp,_sourceProvince){");
        sb.append("\tdocument.title='IP='+_sourceIp+'§'+_sourceProvince;");
        sb.append(" }");
        sb.append("function changeViName(_ri){\n");
        sb.append("   document.title='VI='+_ri;");
        sb.append("}\n");
        // getSaveJson is what setStopTitle runs. Blanking the title means the next IP= or VI=
        // value is a real change again, even when it matches the previous one.
        sb.append("\tfunction getSaveJson(){");
        sb.append("\t  document.title='';");
        sb.append("\t}");
        sb.append("KS = {");
        sb.append("\tcurrentStyle : function(obj){");
        sb.append("       return obj.currentStyle || document.defaultView.getComputedStyle(obj, null);");
        sb.append("   },");
        sb.append("\ttoggle : function(id) {");
        sb.append("        var o = document.getElementById(id);");
        sb.append("        if (o) { o.style.display = (this.currentStyle(o).display == 'none' ? 'block' : 'none'); }");
        sb.append("\t},");
        sb.append("\ttoggleClass : function(o) {");
        sb.append("        if (o) { o.className = (o.className == 'recordBar' ? 'recordBarAt' : 'recordBar'); }");
        sb.append("   },");
        sb.append("\tviewRecord : function(t,obj){");
        sb.append("\t\tvar id=isNaN(t)?t:'hdRec_'+t;");
        sb.append("\t\tthis.toggle(id);this.toggleClass(obj);");
        sb.append("\t}");
        sb.append("};");
        appendContextMenuJs(sb);
        sb.append(createVoiceJS());
        sb.append("</script>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }
    
    /**
     * The image's own src suffix is its play state. A .gif means waiting or playing, so a click
     * sends stop_id=<id>&url=<url> in the title and restores voice.jpg. Any other suffix sends
     * play_id=... and shows voice_wait.gif. Hover and press only swap images when not playing, and
     * setPlayStart and setPlayStop find the image by its MediaId id.
     */
    public static String createVoiceJS(){
        StringBuilder sb = new StringBuilder();
        sb.append("function playVoice(obj,url){var src=obj.src+'';if(src.substring(src.length-4)=='.gif'){document.title='stop_id='+obj.id+'&url='+url;obj.src=src.replace(/\\/[^/]*?$/,'/voice.jpg');}else{document.title='play_id='+obj.id+'&url='+url;obj.src=src.replace(/\\/[^/]*?$/,'/voice_wait.gif');}}");
        sb.append("function playOver(obj){var src=obj.src+'';if(src.substring(src.length-4)=='.gif'){}else{obj.src=src.replace(/\\/[^/]*?$/,'/voice_over.jpg');}}");
        sb.append("function playOut(obj){var src=obj.src+'';if(src.substring(src.length-4)=='.gif'){}else{obj.src=src.replace(/\\/[^/]*?$/,'/voice.jpg');}}");
        sb.append("function playDown(obj){var src=obj.src+'';if(src.substring(src.length-4)=='.gif'){}else{obj.src=src.replace(/\\/[^/]*?$/,'/voice_down.jpg');}}");
        sb.append("function setPlayWaiting(objId){}");
        sb.append("function setPlayStart(objId){var img=document.getElementById(objId);if(img)img.src=img.src.replace(/\\/[^/]*?$/,'/voice_play.gif');}");
        sb.append("function setPlayStop(objId){var img=document.getElementById(objId);if(img)img.src=img.src.replace(/\\/[^/]*?$/,'/voice.jpg');}");
        return sb.toString();
    }
    
    /**
     * msg is inserted without escaping.
     */
    public static String getNoRecordHtml(String msg){
        return "<div style=\"padding:3px 0px 0px 13px;\">"+msg+"</div>";
    }
    
    /**
     * Renders records in list order and opens a new section each time recId differs from the
     * previous record's, so equal ids must be adjacent to share a section. Each section has a
     * collapsible header (anchor, date) and a body div, and each record is drawn by
     * parseHtmlMessage2Div with its own recType. Elements that are not TdDialogRecordForm are cast
     * to OcHdDialogRecordForm, and every recId must be non-null.
     */
    public static String parseVisitorHistoryRecord2Html(final List<?> list,final String historyName,boolean isMicrChat){
        if(list == null)return "";
        StringBuffer sb = new StringBuffer();
        Object data = null;
        Long lastRecId = null;
        Long curRecId = null;
        Date curRecTime = null;
        Integer curRecType = null;
        int recIndex = 0;
        boolean isNextDiv = true;
        for (int i = 0; i < list.size(); i++) {
            data = list.get(i);
            if(data instanceof TdDialogRecordForm){
                TdDialogRecordForm f = (TdDialogRecordForm)data;
                curRecId = f.getRecId();
                curRecTime = f.getAddTime();
                curRecType = f.getRecType();
                // A TdDialogRecordForm with no recType is skipped. When isMicrChat is true, type 4
                // records are skipped as well.
                if(curRecType==null || isMicrChat&&NumberUtils.isIntEqualToValue(4, curRecType))continue;
                // Each kept TdDialogRecordForm pulls the index down by 999999 before use. The
                // first one uses -999999 and the next -1999997, so their ids never clash with the
                // small non-negative indices used for other records.
                recIndex -= 999999;
            }else{
                OcHdDialogRecordForm f = (OcHdDialogRecordForm)data;
                curRecId = f.getRecId();
                curRecTime = f.getAddTime();
                curRecType = f.getRecType();
            }
            
            if(!curRecId.equals(lastRecId)){
                if(lastRecId == null){
                    sb.append("<div>");
                }else{
                    // At the first change of recId, only one div is closed before the next section
                    // opens. At every later change, two are closed.
                    if(isNextDiv){
                        isNextDiv = false;
                    }else
                        sb.append("</div>");
                    sb.append("</div><div style=\"margin-top:20px;\">");
                }
                sb.append("");
                sb.append("<div class=\"recordBarAt\" ");
                sb.append("\tonClick=\"KS.viewRecord(");
                // With no history name, the header passes a bare number. Otherwise it passes the
                // quoted text historyName+index, which KS.viewRecord uses directly as the element
                // id.
                if(historyName==null){
                    sb.append(recIndex);
                }else{
                    sb.append("'").append(historyName).append(recIndex).append("'");
                }
                sb.append(",this)\">");
                sb.append("<a name=\"").append(curRecId).append("\">");
                sb.append(Messages.base_date+'：');
                sb.append(KSUtil.dateToTimestampString(curRecTime));
                sb.append("</a>");
                sb.append("</div>");
                
                sb.append("<div id=\"");
                if(historyName==null){
                    sb.append("hdRec_");
                }else{
                    sb.append(historyName);
                }
                sb.append(recIndex).append("\">");
            }
            
            sb.append(parseHtmlMessage2Div(data, curRecType));
            
            lastRecId = curRecId;
            recIndex++;
        }
        // Closes the last open div only when at least one record produced output.
        if(sb.length()>0)sb.append("</div>");
        return sb.toString();
    }
    
    public static String parseVisitorHistoryRecord2Html(final List<?> list,final String historyName){
        return parseVisitorHistoryRecord2Html(list,historyName,false);
    }
    
    /**
     * Groups visitor-info forms by adjacent recId the same way, using curEnterTime in the header
     * and parseVisitorInfoToHtml for the body. Each change of id closes one div, and no closing
     * div is added at the end. recId must be non-null.
     */
    public static String parseVisitorHistoryInfo2Html(List<OcHdVisitorInfoForm> list){
        StringBuffer sb = new StringBuffer();
        if(list == null)return "";
        Long lastRecId = null;
        Long curRecId = null;
        Date recTime = null;
        int recIndex = 0;
        for (OcHdVisitorInfoForm form : list) {
            curRecId = form.getRecId();
            recTime = form.getCurEnterTime();
            if(!curRecId.equals(lastRecId)){
                if(lastRecId == null){
                    sb.append("<div>");
                }else{
                    sb.append("</div><div style=\"margin-top:20px;\">");
                }
                sb.append("");
                sb.append("<div class=\"recordBarAt\" ");
                sb.append("onClick=\"KS.viewRecord(").append(recIndex).append(",this)\">");
                sb.append("<a name=\"").append(curRecId).append("\">");
                sb.append(Messages.base_date+'：');
                sb.append(KSUtil.dateToTimestampString(recTime));
                sb.append("</a>");
                sb.append("</div>");
                sb.append("<div id=\"hdRec_").append(recIndex).append("\">");
            }
            
            sb.append(parseVisitorInfoToHtml(form));
            
            lastRecId = curRecId;
            recIndex++;
        }
        return sb.toString();
    }
    
    /**
     * Writes three titled sections (message info, source, system) with getDivTitleStart and
     * getDivTitleEnd at levels 1 to 3. A row is added only when its value is present. Free text is
     * HTML-escaped with StringEscapeUtils. Area rows require the RE_OCVIEWAREA config and source
     * rows the RE_OCVIEWSOURCE config.
     */
    public static String parseVisitorInfoToHtml(OcHdVisitorInfoForm form){
        StringBuilder sb = new StringBuilder();
        sb.append("\t  <div style=\"padding-left:6px;\">");
        getDivTitleStart(sb, Messages.message_info,1);
        if(KSUtil.isNotEmpty(form.getVisitorName())){
            getTrContentVisitorName(sb, Messages.visitor_name+"："  , StringEscapeUtils.escapeHtml(form.getVisitorName()), form.getRecId());
        }
        if(KSUtil.isNotEmpty(form.getVisitorId())){
            getTrContent(sb, Messages.tdvi_visitor_id+"：", StringEscapeUtils.escapeHtml(form.getVisitorId()));
        }
        // The previous-service row appears only when the id is non-zero and the local memory
        // service knows a name for it.
        if(NumberUtils.isNonZero(form.getPreCsId())){
            String serviceName = LocalSourceCtrl.getInstance().getLocalMemoryService().getCustomerName(form.getPreCsId());
            if(KSUtil.isNotEmpty(serviceName)){
                getTrContent(sb, Messages.tdvi_pre_accept+"：",serviceName);
            }
        }
        if(form.getFirstVisitTime()!=null){
            getTrContent(sb, Messages.tdvi_visit_first+"："  , KSUtil.dateToTimestampString(form.getFirstVisitTime()));
        }
        if(form.getPreVisitTime()!=null){
            getTrContent(sb, Messages.tdvi_visit_pretime+"："  , KSUtil.dateToTimestampString(form.getPreVisitTime()));
        }
        if(form.getCurEnterTime()!=null){
            getTrContent(sb, Messages.tdvi_this_entertime+"："  , KSUtil.dateToTimestampString(form.getCurEnterTime()));
        }
        if(NumberUtils.isNonZero(form.getTotalVisitTime())){
            getTrContent(sb, Messages.tdvi_visit_time + "："  , form.getTotalVisitTime());
        }
        if(NumberUtils.isNonZero(form.getPreVisitPages())){
            getTrContent(sb, Messages.tdvi_visit_pages+"："   , form.getPreVisitPages());
        }
        if(KSUtil.isNotEmpty(form.getInfo())){
            getTrContent(sb, Messages.tdvi_otherinfo+"："  , StringEscapeUtils.escapeHtml(form.getInfo()) , "_info");
        }
        getDivTitleEnd(sb);
        getDivTitleStart(sb, Messages.visitor_source_info,2);
        LocalMemoryService localMemoryService = LocalSourceCtrl.getInstance().getLocalMemoryService();
        boolean isShowArea = localMemoryService.isConfigEnabled(Privileges.RE_OCVIEWAREA.name());
        boolean isShowSource = localMemoryService.isConfigEnabled(Privileges.RE_OCVIEWSOURCE.name());
        if(KSUtil.isNotEmpty(form.getSourceProvince())&& isShowArea){
            getTrContentErrorIpSource(sb, Messages.tdvi_source_province+"："  , form.getSourceProvince(),form.getSourceIp());
        }
        if(KSUtil.isNotEmpty(form.getSourceIp()) && isShowArea){
            getTrContent(sb, Messages.tdvi_source_ip+"："  ,  form.getSourceIp() );
        }
        if(KSUtil.isNotEmpty(form.getSourceIpInfo()) && isShowArea){
            getTrContent(sb, Messages.tdvi_ip_info+"："  , form.getSourceIpInfo());
        }
        // The source link is shown for every source type except 6.
        if(isShowSource && KSUtil.isNotEmpty(form.getSourceDomain())
        		&&(!NumberUtils.isIntEqualToValue(6,form.getSourceType()))){
            getTrContent(sb, Messages.tdvi_source_link+"："  , createLink(StringEscapeUtils.escapeHtml(form.getSourceUrl()) ,StringEscapeUtils.escapeHtml(form.getSourceDomain()) ));
        }
        // Only the first matching branch adds a source-type row. 2 maps to
        // visitor_sourcetype_search plus a keyword row, 5 to friendly, 3 to blog, 4 to bbs, 1 with
        // a domain to link, 6 to enquire, 8 to email, 9 to weixin, 10 to mblog, and 7 with a
        // non-blank URL to unknown followed by the URL.
        if(isShowSource && NumberUtils.isIntEqualToValue(2,form.getSourceType())){
            getTrContent(sb, Messages.tdvi_source_type+"："  , KSUtil.getPromptingString(Messages.visitor_sourcetype_search, form.getSearchEngine() ));
            if(KSUtil.isNotEmpty(form.getKeyword())){
                getTrContent(sb, Messages.tdvi_search_keyword+"："  , cn.jalsavel.utils.StringUtils.escapeKeyword(form.getKeyword()) );
            }
        }else if(isShowSource && NumberUtils.isIntEqualToValue(5,form.getSourceType())){
            getTrContent(sb, Messages.tdvi_source_type+"："  , Messages.visitor_sourcetype_friendly);
        }else if(isShowSource && NumberUtils.isIntEqualToValue(3,form.getSourceType())){
            getTrContent(sb, Messages.tdvi_source_type+"："  , Messages.visitor_sourcetype_blog);
            
        }else if(isShowSource && NumberUtils.isIntEqualToValue(4,form.getSourceType())){
            getTrContent(sb, Messages.tdvi_source_type+"："  , Messages.visitor_sourcetype_bbs);
            
        }else if(isShowSource && NumberUtils.isIntEqualToValue(1,form.getSourceType()) && KSUtil.isNotEmpty(form.getSourceDomain())){
            getTrContent(sb, Messages.tdvi_source_type+"："  , Messages.visitor_sourcetype_link);
        }
        else if(isShowSource && NumberUtils.isIntEqualToValue(6,form.getSourceType())){
        	getTrContent(sb, Messages.tdvi_source_type+"："  , Messages.visitor_sourcetype_enquire);
        }else if(isShowSource && NumberUtils.isIntEqualToValue(8,form.getSourceType())){
            getTrContent(sb, Messages.tdvi_source_type+"："  , Messages.visitor_sourcetype_email);
        }else if(isShowSource && NumberUtils.isIntEqualToValue(9,form.getSourceType())){
            getTrContent(sb, Messages.tdvi_source_type+"："  , Messages.visitor_sourcetype_weixin);
        }else if(isShowSource && NumberUtils.isIntEqualToValue(10,form.getSourceType())){
            getTrContent(sb, Messages.tdvi_source_type+"："  , Messages.visitor_sourcetype_mblog);
        }else if(isShowSource && NumberUtils.isIntEqualToValue(7,form.getSourceType()) && StringUtils.isNotBlank(form.getSourceUrl())){
            getTrContent(sb, Messages.tdvi_source_type+"："  , Messages.visitor_sourcetype_unknown+"【" + StringEscapeUtils.escapeHtml(form.getSourceUrl())+"】");
        }
        if(KSUtil.isNotEmpty(form.getDiaPage())){
            String diaPage = StringEscapeUtils.escapeHtml(form.getDiaPage());
            getTrContent(sb, Messages.tdvi_diapage+"："  , createLink(diaPage,diaPage), "_diaPage");
        }
        // The site row is always written, even when the site name comes back empty.
        getTrContent(sb, Messages.tdvi_source_site+"："  , KSUtil.getString(LocalSourceCtrl.getInstance().getLocalMemoryService().getSiteName(form.getSiteId())));
        getDivTitleEnd(sb);
        getDivTitleStart(sb, Messages.visitor_system_info,3);
        if(KSUtil.isNotEmpty(form.getResolution())){
            getTrContent(sb, Messages.tdvi_system_resolution+"："  , StringEscapeUtils.escapeHtml(form.getResolution()));
        }
        if(KSUtil.isNotEmpty(form.getDisplayColor())){
            String displayColor = StringEscapeUtils.escapeHtml(form.getDisplayColor());
            // When the raw value lacks the "位彩色" suffix, the escaped value is wrapped in the
            // visitor_system_displaycolorunit text. Otherwise it is shown as it is.
            getTrContent(sb, Messages.tdvi_system_displaycolor+"："  , form.getDisplayColor().indexOf("位彩色")==-1?KSUtil.getPromptingString(Messages.visitor_system_displaycolorunit , displayColor):displayColor);
        }
        if(KSUtil.isNotEmpty(form.getOperatingSystem())){
            getTrContent(sb, Messages.tdvi_system_os+"："  , StringEscapeUtils.escapeHtml(form.getOperatingSystem()));
        }
        if(KSUtil.isNotEmpty(form.getBrowser())){
            getTrContent(sb, Messages.tdvi_system_browser+"："  , StringEscapeUtils.escapeHtml(form.getBrowser()));
        }
        if(KSUtil.isNotEmpty(form.getLanguage())){
            getTrContent(sb, Messages.tdvi_system_lang+"："  , StringEscapeUtils.escapeHtml(KSUtil.getBrowserLang(form.getLanguage())));
        }
        getDivTitleEnd(sb);
        sb.append("\t  </div>");
        return sb.toString();
    }
    
    /**
     * Adds a new title listener on each call, so calling twice on one panel reacts twice. An "IP="
     * title is split on § and opens the IP-location dialog. A "VI=" title clears the title and
     * then, if an id follows, copies the OcHdVisitorInfoForm stored under KS.VALUE on the browser
     * into a new TdVisitorInfoForm and opens the visitor-info editor. With no id it shows an error
     * prompt.
     */
    public static void addListeners(final CommonRecordPanel panel){
        if(panel == null)return;
        panel.getBrowser().addTitleListener(new TitleListener() {
            @Override
            public void changed(TitleEvent event) {
                String title = event.title;
                if(!"".equals(title)&& title.startsWith("IP=")){
                    // Both an IP and a province are expected. A title without a § leaves ms with
                    // one element, and openKSMIplocation then fails on ms[1].
                    String[] ms = title.substring(title.indexOf("IP=") + 3).split("§");
                    openKSMIplocation(panel,ms);
                }else if(!"".equals(title)&& title.startsWith("VI=")){
                        setStopTitle(panel.getBrowser());
                        if(KSUtil.isNotEmpty(title.substring(title.indexOf("VI=") + 3))) {
                            TdVisitorInfoForm visitorInfoForm = new TdVisitorInfoForm();
                            try {
                                // The stored form is put there by
                                // parseVisitorHistoryInfo2Html(list, visitorHistoryInfo). If
                                // nothing is stored, the editor opens with an empty form.
                                OcHdVisitorInfoForm data = (OcHdVisitorInfoForm) panel.getBrowser().getData(KS.VALUE);
                                if(data!=null){
                                    if(data.getPreVisitTime()==null)data.setPreVisitTime(data.getCurEnterTime());
                                    // This runs after preVisitTime has been filled from
                                    // curEnterTime, so a form with only curEnterTime ends up with
                                    // all three times equal.
                                    if(data.getFirstVisitTime()==null)data.setFirstVisitTime(data.getPreVisitTime());
                                    BeanUtils.copyProperties(visitorInfoForm, data);
                                }
                                MainCtrl.getInstance().getVisitorInfoCtrl().openVisitorInfo(panel.getShell(), visitorInfoForm);
                            } catch (Exception e) {
                                PrintInfoUtil.print( e);
                            }
                        } else {
                            KSPromptDialog.openError(panel.getBrowser().getShell(), Messages.getLanguageString(KSUtil.getString(1242)));
                        }
                } 
            }
        });
    }
    
    /**
     * Holds the panel that last had listeners added, so repeated calls with the same panel (by
     * equals) do not stack listeners.
     */
    private static RealtionOrderHtmlTable  realtion ;
    public static String parseRealtion2Html(List<CrmContactForm> list,RealtionOrderHtmlTable _v){
        // Attaches listeners when _v is non-null and differs from the stored panel, including the
        // first time when nothing is stored yet.
        if(_v !=null && (realtion == null ||  realtion != null && !realtion.equals(_v))){
            realtion = _v;
            HtmlUtil.addListeners(realtion);
        }

        // Groups contacts by adjacent contactid, with the follow-up time in each header. contactid
        // must be non-null, and the list is handled like the other section builders.
        StringBuffer sb = new StringBuffer();
        if(list == null)return "";
        Integer lastRecId = null;
        Integer curRecId = null;
        Date recTime = null;
        int recIndex = 0;
        LocalMemoryService lc = LocalSourceCtrl.getInstance().getLocalMemoryService();
        for (CrmContactForm form : list) {
            curRecId = form.getContactid();
            recTime = form.getContactadddate();
            if(!curRecId.equals(lastRecId)){
                if(lastRecId == null){
                    sb.append("<div>");
                }else{
                    sb.append("</div><div style=\"margin-top:20px;\">");
                }
                sb.append("");
                sb.append("<div class=\"recordBarAt\" ");
                sb.append("onClick=\"KS.viewRecord(").append(recIndex).append(",this)\">");
                sb.append("<a name=\"").append(curRecId).append("\">");
                sb.append(Messages.fu_followup_time+'：');
                sb.append(KSUtil.dateToTimestampString(recTime));
                sb.append("</a>");
                sb.append("</div>");
                sb.append("<div id=\"hdRec_").append(recIndex).append("\">");
            }
            sb.append(parseRealtionToHtml(form,lc));
            
            lastRecId = curRecId;
            recIndex++;
        }
        return sb.toString();
    }

    /**
     * Writes the service name and the contact content. Neither value is HTML-escaped before
     * insertion.
     */
    private static String parseRealtionToHtml(CrmContactForm form, LocalMemoryService lms) {
        StringBuilder sb = new StringBuilder();
        sb.append("\t  <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"innerTb\">");
            String serviceName =lms.getCustomerName(form.getCustomerid());
            getTrContent(sb,Messages.fu_followup_service , KSUtil.getString(serviceName));
            getTrContent(sb,Messages.fu_followup_content , KSUtil.getString(form.getContactcontent()));
        sb.append("\t  </table>");
        return sb.toString();
    }

    /**
     * Groups appointments by adjacent id, with the appointment time text in the header. _v is not
     * read. Each id must be non-null.
     */
    public static String parseOrder2Html(List<OcAppointRecordForm> list,RealtionOrderHtmlTable _v){
        StringBuffer sb = new StringBuffer();
        if(list == null)return "";
        Long lastRecId = null;
        Long curRecId = null;
        int recIndex = 0;
        LocalMemoryService lc = LocalSourceCtrl.getInstance().getLocalMemoryService();
        for (OcAppointRecordForm form : list) {
            curRecId = form.getId();
            if(!curRecId.equals(lastRecId)){
                if(lastRecId == null){
                    sb.append("<div>");
                }else{
                    sb.append("</div><div style=\"margin-top:20px;\">");
                }
                sb.append("");
                sb.append("<div class=\"recordBarAt\" ");
                sb.append("onClick=\"KS.viewRecord(").append(recIndex).append(",this)\">");
                sb.append("<a name=\"").append(curRecId).append("\">");
                sb.append(Messages.ororder_time+'：');
                sb.append(KSUtil.getString(form.getApptime()));
                sb.append("</a>");
                sb.append("</div>");
                sb.append("<div id=\"hdRec_").append(recIndex).append("\">");
            }
            sb.append(parseOrderToHtml(form,lc));
            
            lastRecId = curRecId;
            recIndex++;
        }
        return sb.toString();
    }
    
    /**
     * A null ifSee shows as empty. Any other value is shown through KSUtil.getBooleanChar.
     */
    private static Object parseOrderToHtml(OcAppointRecordForm form, LocalMemoryService lms) {
        StringBuilder sb = new StringBuilder();
        sb.append("\t  <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"innerTb\">");
            getTrContent(sb,Messages.ororder_id , KSUtil.getString(form.getAppId()));
            getTrContent(sb,Messages.ororder_time , KSUtil.getString(form.getApptime()));
            getTrContent(sb,Messages.ororder_name , KSUtil.getString(form.getPatient()));
            getTrContent(sb,Messages.ororder_sex , KSUtil.getString(form.getSex()));
            getTrContent(sb,Messages.ororder_age , KSUtil.getString(form.getAge()));
            getTrContent(sb,Messages.ororder_division , KSUtil.getString(form.getOffice()));
            getTrContent(sb,Messages.ororder_expert , KSUtil.getString(form.getDoctor()));
            Boolean ifsee = form.getIfSee();
            String seetext = "";
            if(ifsee!=null)seetext=KSUtil.getBooleanChar(ifsee);
            getTrContent(sb,Messages.ororder_doctor , KSUtil.getString(seetext));
            getTrContent(sb,Messages.ororder_seetime , KSUtil.getString(form.getSeetime()));
            getTrContent(sb,Messages.statustype_contact_way , KSUtil.getString(form.getConnectWay()));
            String serviceName =lms.getCustomerName(form.getCustomerId());
            getTrContent(sb,Messages.ororder_service , KSUtil.getString(serviceName));
            getTrContent(sb,Messages.ororder_condition , KSUtil.getString(form.getRemark()));
        sb.append("\t  </table>");
        return sb.toString();
    }
    
    /**
     * Same grouping by leave id, with the leave time in the header.
     */
    public static String parseLeaveWord2Html(List<OcLeavewordForm> list,RealtionOrderHtmlTable _v){
        StringBuffer sb = new StringBuffer();
        if(list == null)return "";
        Long lastRecId = null;
        Long curRecId = null;
        int recIndex = 0;
        for (OcLeavewordForm form : list) {
            curRecId = form.getLeaveId();
            // Records without an id are skipped before lastRecId and recIndex change, so they use
            // up no section index.
            if(curRecId==null)continue; 
            if(!curRecId.equals(lastRecId)){
                if(lastRecId == null){
                    sb.append("<div>");
                }else{
                    sb.append("</div><div style=\"margin-top:20px;\">");
                }
                sb.append("");
                sb.append("<div class=\"recordBarAt\" ");
                sb.append("onClick=\"KS.viewRecord(").append(recIndex).append(",this)\">");
                sb.append("<a name=\"").append(curRecId).append("\">");
                sb.append(Messages.leaveword_time+'：');
                sb.append(KSUtil.getString(KSUtil.dateToTimestampString(form.getLeaveTime())));
                sb.append("</a>");
                sb.append("</div>");
                sb.append("<div id=\"hdRec_").append(recIndex).append("\">");
            }
            sb.append(parseLeaveWordToHtml(form));
            
            lastRecId = curRecId;
            recIndex++;
        }
        return sb.toString();
    }
    
    /**
     * Name, phone, email, topic and content are HTML-escaped. The processing time and the server
     * name are inserted as they are.
     */
    private static Object parseLeaveWordToHtml(OcLeavewordForm form) {
        StringBuilder sb = new StringBuilder();
        sb.append("\t  <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"innerTb\">");
        getTrContent(sb,Messages.visitor_truename , StringEscapeUtils.escapeHtml(KSUtil.getString(form.getUsername())));
        getTrContent(sb,Messages.visitor_phone, StringEscapeUtils.escapeHtml(KSUtil.getString(form.getPhone())));
        getTrContent(sb,Messages.visitor_email, StringEscapeUtils.escapeHtml(KSUtil.getString(form.getEmail())));
        getTrContent(sb,Messages.leaveword_title, StringEscapeUtils.escapeHtml(KSUtil.getString(form.getLeaveTopic())));
        getTrContent(sb,Messages.leaveword_content, StringEscapeUtils.escapeHtml(KSUtil.getString(form.getLeaveContent())));
        getTrContent(sb,Messages.leaveword_processing_time, KSUtil.getString(KSUtil.dateToTimestampString(form.getDealTime())));
        getTrContent(sb,Messages.leaveword_processing_server, KSUtil.getString(form.getCusName()));
        sb.append("\t  </table>");
        return sb.toString();
    }

    /**
     * Renders like the single-argument overload. It also stores the first form as browser data
     * under KS.VALUE, where the VI= handler in addListeners reads it. asyncExec queues the store
     * on the UI thread, so it happens after this method returns, and list.get(0) is read at that
     * later time.
     */
    public static String parseVisitorHistoryInfo2Html(final List<OcHdVisitorInfoForm> list ,final VisitorHistoryInfo visitorHistoryInfo){
        StringBuffer sb = new StringBuffer();
        if(list == null)return "";
        Long lastRecId = null;
        Long curRecId = null;
        Date recTime = null;
        int recIndex = 0;
        
        if(list.size()>0)
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    visitorHistoryInfo.getBrowser().setData(KS.VALUE,list.get(0));
                }
            });
        
        for (OcHdVisitorInfoForm form : list) {
            curRecId = form.getRecId();
            recTime = form.getCurEnterTime();
            if(!curRecId.equals(lastRecId)){
                if(lastRecId == null){
                    sb.append("<div>");
                }else{
                    sb.append("</div><div style=\"margin-top:20px;\">");
                }
                sb.append("");
                sb.append("<div class=\"recordBarAt\" ");
                sb.append("onClick=\"KS.viewRecord(").append(recIndex).append(",this)\">");
                sb.append("<a name=\"").append(curRecId).append("\">");
                sb.append(Messages.base_date+'：');
                sb.append(KSUtil.dateToTimestampString(recTime));
                sb.append("</a>");
                sb.append("</div>");
                sb.append("<div id=\"hdRec_").append(recIndex).append("\">");
            }
            
            sb.append(parseVisitorInfoToHtml(form));
            
            lastRecId = curRecId;
            recIndex++;
        }
        return sb.toString();
    }
    
    
    /**
     * Passing "" as js means an empty script element is still written.
     */
    public static String loadCommHTML(String css,String content){
    	return loadCommHTML(css,content,"");
    }
    /**
     * Wraps content in a page with no-cache meta tags and a _blank base target. A null css or js
     * leaves out its element entirely, while an empty one still writes the tags.
     */
    public static String loadCommHTML(String css,String content,String js){
    	StringBuilder sb = new StringBuilder();
    	sb.append("<html>");
    	sb.append("<head>");
    	sb.append("\t<title></title>");
    	sb.append("\t<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
    	sb.append("\t<meta http-equiv=\"pragma\" content=\"no-cache\">");
    	sb.append("\t<meta http-equiv=\"cache-control\" content=\"no-cache\">");
    	sb.append("\t<meta http-equiv=\"expires\" content=\"0\">");
    	sb.append("\t<BASE target=_blank>");
		if(css != null) {
			sb.append("<style type=text/css>");
	        sb.append(css);
	        sb.append("</style>");
		}
		if(js != null) {
			sb.append("<script type=\"text/javascript\">");
	    	sb.append(js);
	    	sb.append("</script>");
		}
    	sb.append("</head>");
    	sb.append("<body>");
    	sb.append(content);
    	sb.append("</body>");
    	sb.append("</html>");
        return sb.toString();
    }

    /**
     * Clears the title first so the same report can be triggered again, then opens KSMIplocation
     * with ms[0] as the IP and ms[1] as the province.
     */
    private static void openKSMIplocation(final CommonRecordPanel panel,String[] ms){
        setStopTitle(panel.getBrowser());
        MainCtrl mainControl = MainCtrl.getInstance();
        GmCsErrorIpSourceForm errorIpSourceForm = new GmCsErrorIpSourceForm();
        errorIpSourceForm.setIp(ms[0]);
        errorIpSourceForm.setProvince(ms[1]);
        new KSMIplocation(panel.getShell(), errorIpSourceForm, panel.getBrowser(), mainControl).open();
    }

    /**
     * Runs the page's getSaveJson to blank the title. A null or disposed browser is ignored. On
     * pages that do not define getSaveJson, the script fails and the false result of execute is
     * ignored.
     */
    public static void setStopTitle(Browser browser) {
    	if(browser != null && !browser.isDisposed()){
    		browser.execute("getSaveJson()");
    	}
    }
	
	
}
