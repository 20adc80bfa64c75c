/*
 * Serializable holder for a list of push-log entries. Each entry is a nested PushLog that carries
 * an int key, an IMEI string, a UTC time string, an int type and a selected flag.
 */
package com.jalravia.common;

import java.io.Serializable;
import java.util.List;

public class ObjPushLog  implements Serializable {
    /**
     * Null until setPushLogList is called; the setter keeps the caller's list reference, so later
     * changes to that list show through getPushLogList.
     */
    private List<PushLog> PushLogList;

    public List<PushLog> getPushLogList() {
        return PushLogList;
    }

    public void setPushLogList(List<PushLog> pushLogList) {
        PushLogList = pushLogList;
    }

    /**
     * Static, so entries can be created without an enclosing ObjPushLog.
     */
    public static class PushLog   implements Serializable
    {
        private int tb_key;
        private String IMEICode;
        private String PushUTCTime;
        private int PushType;
        /**
         * Starts false for each new entry.
         */
        private boolean selected=false;

        public int getTb_key() {
            return tb_key;
        }

        public void setTb_key(int tb_key) {
            this.tb_key = tb_key;
        }

        public String getIMEICode() {
            return IMEICode;
        }

        public void setIMEICode(String IMEICode) {
            this.IMEICode = IMEICode;
        }

        public String getPushUTCTime() {
            return PushUTCTime;
        }

        public void setPushUTCTime(String pushUTCTime) {
            PushUTCTime = pushUTCTime;
        }

        public int getPushType() {
            return PushType;
        }

        public void setPushType(int pushType) {
            PushType = pushType;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
