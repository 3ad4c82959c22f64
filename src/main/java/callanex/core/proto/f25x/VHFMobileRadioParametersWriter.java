/*
 * Turns a set of station parameters into channel and general settings records and uploads them to
 * the radio through the F2xProto singleton. write builds a map keyed by each parameter's class
 * simple name, a colon and its ID. settingsWrite builds 96 channel records and one general record
 * from that map, enters programming mode, saves each channel with up to four attempts while
 * reporting progress, then saves the general settings and resets the radio. The keep-alive stays
 * paused for the whole upload, and write's finally block resumes it on every exit. Call
 * setProgressListener before write so the listener can follow progress and stop the upload between
 * channels.
 */
package callanex.core.proto.f25x;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import callanex.core.ParametersWriter;
import callanex.core.ProgressController;
import callanex.core.StationParameter;
import callanex.core.parameters.TxToneStationParameter;

public class VHFMobileRadioParametersWriter implements ParametersWriter {

    /**
     * Builds the map key for channel chNo's receive frequency, in the form write produces. Being
     * protected, a subclass can override it to read frequencies stored under another key.
     */
    protected String getVHFRxFrequencyKey(int chNo) {
        return "VHFRxFrequencyStationParameter:" + chNo;
    }

    protected String getVHFTxFrequencyKey(int chNo) {
        return "VHFTxFrequencyStationParameter:" + chNo;
    }

    /**
     * Always returns exactly 96 records, numbered 1 to 96, even for channels with no parameters. A
     * missing parameter leaves that field at its Java default (0 or false), except ShowChLabel and
     * SqlType, which are always assigned.
     */
    private List<RadioSettingsFactory.ChSettings> getChannelSettings(Map<String, StationParameter> map) {
        List<RadioSettingsFactory.ChSettings> data = new LinkedList<RadioSettingsFactory.ChSettings>();
        for (int i = 1; i <= 96; i++) {
            StationParameter chName = map.get("ChannelNameStationParameter:" + i);
            StationParameter RxFrequency = map.get(getVHFRxFrequencyKey(i));
            StationParameter TxFrequency = map.get(getVHFTxFrequencyKey(i));
            StationParameter RxTone = map.get("RxToneStationParameter:" + i);
            StationParameter TxTone = map.get("TxToneStationParameter:" + i);
            StationParameter ChannelOn = map.get("ChannelOnStationParameter:" + i);
            StationParameter TxPower = map.get("TxPowerStationParameter:" + i);
            StationParameter BW = map.get("ChannelBWStationParameter:" + i);
            StationParameter SQL = map.get("ChannelSQLLevelStationParameter:" + i);
            StationParameter Scan = map.get("ChannelScanListStationParameter:" + i);
            
            VHFMobileRadioSettingsFactory.VHFMobileRadioChSettings s = new VHFMobileRadioSettingsFactory.VHFMobileRadioChSettings();
            s.ChNo = i;
            // A missing name gives an empty string and hides the label. The name is upper-cased
            // and then encoded as cp1251, falling back to the platform charset if cp1251 is
            // unsupported.
            String n = chName == null ? "" : chName.toString().toUpperCase();
            byte[] name;
            try {
                name = n.getBytes("cp1251");
            } catch(UnsupportedEncodingException ex) {
                name = n.getBytes();
            }
            if(name.length != 0) {
                {
                    // Copies at most 8 bytes, the label length, so longer names are cut. For
                    // example, "CH1" fills bytes 0-2 and leaves bytes 3-7 zero, and getData later
                    // turns those zeros into spaces.
                    int len = s.RXChLabel.length > name.length ? name.length : s.RXChLabel.length;
                    for(int k = 0; k < len; k++) {
                        s.RXChLabel[k] = s.TXChLabel[k] = name[k];
                    }
                }
                s.ShowChLabel = true;
            } else {
                s.ShowChLabel = false;
            }

            if (RxFrequency != null) {
                s.FreqRX = (Integer) RxFrequency.getValue();
            }
            if (TxFrequency != null) {
                s.FreqTX = (Integer) TxFrequency.getValue();
            }
            if (ChannelOn != null) {
                Object isOn = ChannelOn.getValue();
                if (isOn != null) {
                    s.isOn = (Boolean) isOn;
                }
            }
            if (TxPower != null) {
                // Remaps the power index to the radio's 2-bit code: 0→3, 1→0, 2→1, 3→2. Any other
                // value leaves TXPwr at 0.
                switch ((Integer) TxPower.getValue()) {
                    case 0: {
                        s.TXPwr = 3;
                        break;
                    }
                    case 1: {
                        s.TXPwr = 0;
                        break;
                    }
                    case 2: {
                        s.TXPwr = 1;
                        break;
                    }
                    case 3: {
                        s.TXPwr = 2;
                        break;
                    }
                }
            }
            if (BW != null) {
                s.BW = (Boolean) BW.getValue();
            }
            if (SQL != null) {
                s.SqlLev = (Integer) SQL.getValue();
            }
            if (RxTone != null) {
                // The receive tone is looked up through TxToneStationParameter.getToneIdx, the
                // same table used for the transmit tone.
                s.SubToneRX = TxToneStationParameter.getToneIdx((String) RxTone.getValue());
            }
            if (Scan != null) {
                // Maps the scan list index to the 3-bit ScanProperty: 0 and 1 stay the same, and 2
                // to 5 become 4 to 7, so codes 2 and 3 are never produced. Any other input leaves
                // 0.
                switch((Integer) Scan.getValue()) {
                    case 0: {
                        s.ScanProperty = 0;
                        break;
                    }
                    case 1: {
                        s.ScanProperty = 1;
                        break;
                    }
                    case 2: {
                        s.ScanProperty = 4;
                        break;
                    }
                    case 3: {
                        s.ScanProperty = 5;
                        break;
                    }
                    case 4: {
                        s.ScanProperty = 6;
                        break;
                    }
                    case 5: {
                        s.ScanProperty = 7;
                        break;
                    }
                }
            }
            // Must run after the receive tone is set. A nonzero tone index selects squelch type 1,
            // otherwise 0.
            if(s.SubToneRX != 0) {
                s.SqlType = 1;
            } else {
                s.SqlType = 0;
            }
            if (TxTone != null) {
                s.SubToneTX = TxToneStationParameter.getToneIdx((String) TxTone.getValue());
            }
            data.add(s);
        }
        return data;
    }

    /**
     * Only front-panel keys 3 to 7, timeout, call tone, tone interval, scan mode and priority
     * channel come from the map. getData rejects a call tone outside 500-2700, an interval below
     * 200 and a priority channel of 0, so the general save fails unless those parameters are
     * present and in range.
     */
    private RadioSettingsFactory.GeneralSettings getGenSettings(Map<String, StationParameter> map) throws IOException {
        VHFMobileRadioSettingsFactory.VHFMobileRadioGeneralSettings s = new VHFMobileRadioSettingsFactory.VHFMobileRadioGeneralSettings();
        StationParameter p;

        p = map.get("KeyFunc01MobileStationParameter:1");
        if (p != null) {
            s.gsFPKey3Func = (Integer) p.getValue();
        }
        p = map.get("KeyFunc02MobileStationParameter:1");
        if (p != null) {
            s.gsFPKey4Func = (Integer) p.getValue();
        }
        p = map.get("KeyFunc03MobileStationParameter:1");
        if (p != null) {
            s.gsFPKey5Func = (Integer) p.getValue();
        }
        p = map.get("KeyFunc04MobileStationParameter:1");
        if (p != null) {
            s.gsFPKey6Func = (Integer) p.getValue();
        }
        p = map.get("KeyFunc05MobileStationParameter:1");
        if (p != null) {
            s.gsFPKey7Func = (Integer) p.getValue();
        }

        p = map.get("PTTTimeoutStationParameter:1");
        if (p != null) {
            s.gsTOT = (Integer) p.getValue();
        }
        p = map.get("KeyToneDurationStationParameter:1");
        if (p != null) {
            s.gsCallToneInterval = (Integer) p.getValue();
        }
        p = map.get("KeyToneStationParameter:1");
        if (p != null) {
            s.gsCallTone = (Integer) p.getValue();
        }

        p = map.get("ScanModeStationParameter:1");
        if(p != null) {
            s.gsScanMode = (Integer) p.getValue();
        }
        p = map.get("ScanPriorityChannelStationParameter:1");
        if(p != null) {
            s.gsScanPriorityCh = (Integer) p.getValue();
        }
        return s;
    }

    protected void settingsWrite(String path, Map<String, StationParameter> map) throws IOException {

        // Both records are built before programming mode is entered, so a bad parameter type fails
        // before the radio is contacted.
        List<RadioSettingsFactory.ChSettings> data = getChannelSettings(map);
        RadioSettingsFactory.GeneralSettings genSettings = getGenSettings(map);

        F2xProto radio = F2xProto.getInstance();
        if (!radio.C_Prog()) {
            throw new IOException("Ошибка входа в режим программирования!");
        }
        // Integer division: 100 / 96 = 1, so the reported progress climbs by 1 per channel and
        // ends at 96.
        long progressStep = 100 / data.size();
        long progress = 0;
        // The keep-alive is paused while the channels are written. Each throw below lifts the
        // pause before leaving.
        radio.setPauseKa(true);
        for (RadioSettingsFactory.ChSettings s : data) {
            boolean ret = false;
            // The post-decrement test runs the body with rtr at 4, 3, 2 and 1, giving four
            // attempts. Each failure is only logged to stderr.
            int rtr = 4;
            while (rtr-- != 0) {
                try {
                    radio.C_ChSettingsSave(s);
                    ret = true;
                    break;
                } catch (Exception ex) {
                    System.err.println("CH: " + ((VHFMobileRadioSettingsFactory.VHFMobileRadioChSettings) s).ChNo + ", exception - " + ex.getMessage());
                }
            }
            if (!ret) {
                radio.setPauseKa(false);
                throw new IOException("Ошибка соединения с радиостанцией!");
            }
            // Cancellation is checked only after a channel has been saved, so the channel in
            // progress always completes first.
            if (progressListener != null) {
                progressListener.updateProgress((int) (progress += progressStep));
                if (progressListener.isStopped()) {
                    radio.setPauseKa(false);
                    throw new IOException("Операция прервана.");
                }
            }
        }
        // The general settings follow the channels, before the reset.
        radio.C_GenSettingsSave(genSettings);
        // After the reset there is a 2-second wait before the keep-alive resumes. An interrupt
        // ends the wait early.
        radio.C_Reset();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
        }
        radio.setPauseKa(false);
    }
    /**
     * While this is null, no progress is reported and the upload cannot be stopped.
     */
    private ProgressController progressListener = null;

    @Override
    public void setProgressListener(ProgressController listener) {
        this.progressListener = listener;
    }

    @Override
    public void write(String path, Set<StationParameter> parameters) throws IOException {
        Map<String, StationParameter> map = new HashMap<String, StationParameter>();
        for (StationParameter p : parameters) {
            map.put(p.getClass().getSimpleName() + ":" + p.getID(), p);
        }
        try {
            settingsWrite(path, map);
        } finally {
            // Every exit, a failed general settings save too, resumes the keep-alive.
            F2xProto.getInstance().setPauseKa(false);
        }
    }
}
