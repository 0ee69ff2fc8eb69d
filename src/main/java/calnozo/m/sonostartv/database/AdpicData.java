/*
 * Holds one picture record parsed from a JSON object: a picture URL, name, link and a show flag,
 * each with a getter and setter. The constructor starts every field at null or false and then
 * fills each field from the JSON object. Text fields that are absent or JSON null become empty
 * strings, and a missing flag stays false.
 */
package calnozo.m.sonostartv.database;

import org.json.JSONException;
import org.json.JSONObject;

public class AdpicData {

    String picurl;
    String picname;
    String piclink;
    boolean show_status;

    public AdpicData(JSONObject jsonData) {
        picurl = null;
        picname = null;
        piclink = null;
        show_status = false;

        // show_status is accepted as a JSON boolean or as text; if getBoolean fails, the string is
        // parsed instead, so "TRUE" gives true and any other text gives false.
        try{
            if(!jsonData.isNull("show_status"))
                show_status = jsonData.getBoolean("show_status");
        } catch (Exception e) {
            try {
                show_status = Boolean.parseBoolean(jsonData.getString("show_status"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        try {
            // An absent or JSON null field gives "" rather than null.
            picurl = jsonData.isNull("picurl") ? "" : jsonData.getString("picurl");
            picname = jsonData.isNull("picname") ? "" : jsonData.getString("picname");
            piclink = jsonData.isNull("piclink") ? "" : jsonData.getString("piclink");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getPicname() {
        return picname;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public String getPiclink() {
        return piclink;
    }

    public void setPiclink(String piclink) {
        this.piclink = piclink;
    }

    public boolean isShow_status() {
        return show_status;
    }

    public void setShow_status(boolean show_status) {
        this.show_status = show_status;
    }
}
