/*
 * Turns the station parameters into the radio's binary layout and writes it through the F2xProto
 * singleton. write() keys the parameters the same way as the reader and calls settingsWrite.
 * settingsWrite gets 128 channel objects from getChannelSettings, lays them into a 1024-byte image
 * and sends it in 16-byte blocks, then sends the general block from getGenSettings at offset 1024.
 * Both images are saved to dump.bin in the working directory before the radio is reset. The value
 * mappings reverse the reader's.
 */
package callanex.core.proto.f25x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import callanex.core.ParametersWriter;
import callanex.core.ProgressController;
import callanex.core.StationParameter;
import callanex.core.parameters.TxToneStationParameter;
import callanex.core.proto.f25x.RadioSettingsFactory.ChSettings;
import callanex.core.proto.f25x.VHFHandheldRadioSettingsFactory.VHFHandheldRadioChSettings;
import callanex.core.proto.f25x.VHFHandheldRadioSettingsFactory.VHFHandheldRadioGeneralSettings;

public class VHFHandheldRadioParametersWriter implements ParametersWriter {

    /**
     * Always true, so every write that gets past the general block also saves dump.bin.
     */
    private final static boolean dump = true;

    private ProgressController progressController = null;
    
    /**
     * Uses the same key format as the reader and write(): channel 12 looks up
     * "VHFRxFrequencyF140T175StationParameter:12".
     */
    protected String getVHFRxFrequencyKey(int chNo) {
        return "VHFRxFrequencyF140T175StationParameter:" + chNo;
    }
    
    protected String getVHFTxFrequencyKey(int chNo) {
        return "VHFTxFrequencyF140T175StationParameter:" + chNo;
    }    
    
    @Override
    public void setProgressListener(ProgressController progressController) {
        this.progressController = progressController;
    }

    
    /**
     * Builds one settings object per channel, ChID 1 to 128, whether or not its parameters exist;
     * fields without a parameter keep the object's defaults. The casts assume each getValue
     * returns the matching boxed type and throw otherwise.
     */
    private List<ChSettings> getChannelSettings(Map<String, StationParameter> map) {
        List<ChSettings> data = new LinkedList<>();

        for (int i = 1; i <= 8 * 16; i++) {
            final StationParameter RxFrequency = map.get(getVHFRxFrequencyKey(i));
            final StationParameter TxFrequency = map.get(getVHFTxFrequencyKey(i));
            final StationParameter RxTone = map.get("RxToneStationParameter:" + i);
            final StationParameter TxTone = map.get("TxToneStationParameter:" + i);
            final StationParameter ChannelOn = map.get("ChannelOnStationParameter:" + i);
            final StationParameter TxPower = map.get("TxPowerStationParameter:" + i);
            final StationParameter BW = map.get("ChannelBWStationParameter:" + i);
            final StationParameter SQL = map.get("ChannelSQLLevelStationParameter:" + i);
            final StationParameter Scan = map.get("ChannelScanListStationParameter:" + i);

            VHFHandheldRadioChSettings channel = new VHFHandheldRadioChSettings();
            channel.ChID = i;
            // Counts within each group of 16: ChID 1 gives 1, ChID 17 gives 1 again, and ChID 128
            // gives 16.
            channel.ChNo = (channel.ChID - 1) % 16 + 1;
            
            if (RxFrequency != null)    channel.FreqRX = (int)RxFrequency.getValue();
            if (TxFrequency != null)    channel.FreqTX = (int)TxFrequency.getValue();
            if (ChannelOn != null) {
                final Object isOn = ChannelOn.getValue();
                // A null on/off value leaves isOn at its default.
                if( isOn != null ) channel.isOn = (boolean)isOn;
            }
            if (TxPower != null) {
                // Display value 0 maps to device code 3, and values 1 to 3 map to codes 0 to 2,
                // reversing the reader; any other value leaves TXPwr unset.
                switch ((int)TxPower.getValue()) {
                    case 0:
                        channel.TXPwr = 3;
                        break;
                    case 1:
                        channel.TXPwr = 0;
                        break;
                    case 2:
                        channel.TXPwr = 1;
                        break;
                    case 3:
                        channel.TXPwr = 2;
                        break;
                }
            }
            if (BW != null) {
                channel.BW = (boolean)BW.getValue();
            }

            if (SQL != null) {
                channel.SqlLev = (int)SQL.getValue();
            }

            // Tone parameters hold strings that getToneIdx turns into indexes; the same lookup
            // serves both receive and transmit.
            if (RxTone != null) {
                channel.SubToneRX = TxToneStationParameter.getToneIdx((String)RxTone.getValue());
            }

            if (Scan != null) {
                // List indexes 0 to 5 map to device scan codes 0, 1, 4, 5, 6 and 7, reversing the
                // reader; any other index leaves ScanProperty unset.
                switch ((int)Scan.getValue()) {
                    case 0:
                        channel.ScanProperty = 0;
                        break;
                    case 1:
                        channel.ScanProperty = 1;
                        break;
                    case 2:
                        channel.ScanProperty = 4;
                        break;
                    case 3:
                        channel.ScanProperty = 5;
                        break;
                    case 4:
                        channel.ScanProperty = 6;
                        break;
                    case 5:
                        channel.ScanProperty = 7;
                        break;
                }
            }

            // Depends on SubToneRX, so this must stay after the receive tone is set: a non-zero
            // index selects squelch type 1, and zero selects type 0.
            if (channel.SubToneRX != 0) {
                channel.SqlType = 1;
            } else {
                channel.SqlType = 0;
            }
            
            if (TxTone != null) {
                channel.SubToneTX = TxToneStationParameter.getToneIdx((String)TxTone.getValue());
            }
            data.add(channel);
        }
        return data;
    }

    /**
     * Fills a fresh general-settings object from the ID-1 parameters and returns its encoded
     * bytes, which settingsWrite sends at offset 1024.
     */
    private byte[] getGenSettings(Map<String, StationParameter> map) throws IOException {
        // Обрабатываем дополнительные настройки станции
        VHFHandheldRadioGeneralSettings settings = new VHFHandheldRadioGeneralSettings();
        
        StationParameter p;

        p = map.get("KeyFunc01HandheldStationParameter:1");
        if (p != null) {
            settings.gsFPKey1Func = (int)p.getValue();
        }

        p = map.get("KeyFunc02HandheldStationParameter:1");
        if (p != null) {
            settings.gsFPKey2Func = (int)p.getValue();
        }

        p = map.get("KeyFunc03HandheldStationParameter:1");
        if (p != null) {
            settings.gsFPKey3Func = (int)p.getValue();
        }

        p = map.get("PTTTimeoutStationParameter:1");
        if (p != null) {
            settings.gsTOT = (int)p.getValue();
        }

        p = map.get("KeyToneDurationStationParameter:1");
        if (p != null) {
            settings.gsCallTone1Interval = (int)p.getValue();
        }

        p = map.get("KeyToneStationParameter:1");
        if (p != null) {
            settings.gsCallTone1 = (int)p.getValue();
        }
        
        p = map.get("ScanModeStationParameter:1");
        if (p != null) {
            settings.gsScanMode = (int)p.getValue();
        }

        p = map.get("ScanPriorityChannelStationParameter:1");
        if (p != null) {
            settings.gsScanPriorityCh = (int)p.getValue();
        }

        p = map.get("EnergySaveStationParameter:1");
        if (p != null) {
            // Converts the on/off boolean to 1 or 0, the inverse of the reader's check for 1.
            settings.gsEnergySave = (boolean) p.getValue() ? 1 : 0;
        }
        
        return settings.getData();
    }

    /**
     * Runs the full write sequence. It pauses the keep-alive first and resumes it itself on a stop
     * request and at the normal end.
     */
    protected void settingsWrite(String path, Map<String, StationParameter> map) throws IOException {

        List<ChSettings> data = getChannelSettings(map);

        // Формируем дату всех каналов для записи в радиостанцию
        byte[] chSettingsImage = new byte[1024];

        // Gives 100/64 per block, so 64 blocks reach 100.
        float step = 1600.0f;
        step /= 1024.0f;
        float progress = 0.0f;

        F2xProto radio = F2xProto.getInstance();
        radio.setPauseKa(true);

        // Each channel's encoded record lands at (ChID - 1) * 8: ChID 1 at byte 0, and ChID 128 at
        // byte 1016, filling bytes 1016 to 1023.
        for (ChSettings setting : data) {
            VHFHandheldRadioChSettings channel = (VHFHandheldRadioChSettings)setting;
            // Lowers ChNo from the range 1 to 16 to 0 to 15 before encoding. This changes the
            // objects in the list, so a second pass over the same list would lower it again.
            channel.ChNo--;
            int offset = (channel.ChID - 1) * 8;
            byte[] ch = channel.getData();
            // A record that would pass byte 1024 ends the loop; the later channels are not placed,
            // and their bytes stay zero.
            if (offset + ch.length > chSettingsImage.length) {
                // переполнение банка каналов
                break;
            }
            System.arraycopy(ch, 0, chSettingsImage, offset, ch.length);
        }

        int offset = 0;
        // 64 writes of 16 bytes cover bytes 0 to 1023, channels 1 to 128.
        while (offset < 1024) {
            // Each 16-byte block holds two channel records and is written at its own offset.
            radio.C_Write(Arrays.copyOfRange(chSettingsImage, offset, offset + 16), offset, progressController);

            if (progressController != null) {
                progressController.updateProgress((int) (progress += step));
                // A stop is checked only after a block is written, so the current block finishes;
                // the general settings, the dump and the reset are then skipped.
                if (progressController.isStopped()) {
                    radio.setPauseKa(false);
                    throw new IOException("Операция прервана.");
                }
            }
            offset += 16;
        }
        
        byte [] gsData = getGenSettings(map);
        // The general settings follow the channel area at offset 1024.
        radio.C_Write(gsData, 1024, progressController);

        // Сохраняем дамп в файл
        if (dump) {
            // Relative path, so the file lands in the process's working directory; an existing
            // file is deleted first, followed by a 500 ms wait.
            File dumpFile = new File("dump.bin");
            if (dumpFile.exists()) {
                dumpFile.delete();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    Logger.getLogger(VHFHandheldRadioParametersWriter.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // The file holds the 1024-byte channel image followed by the general-settings bytes;
            // the stream is closed even if a write fails.
            FileOutputStream fos = new FileOutputStream(dumpFile);
            try {
                fos.write(chSettingsImage);
                fos.write(gsData);
            } finally {
                fos.close();
            }
        }

        // Нашариваем перезагрузку программной командой
        radio.C_Reset();

        // Waits 2 s after the reset before the keep-alive resumes; an interrupt only cuts the wait
        // short.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            // do nothing
        }

        radio.setPauseKa(false);

    }

    /**
     * Builds the same class-name-and-ID map as the reader, e.g. "ChannelBWStationParameter:3",
     * then writes once, with no retry.
     */
    @Override
    public void write(String path, Set<StationParameter> parameters) throws IOException {
        Map<String, StationParameter> map = new HashMap<>();
        for (StationParameter p : parameters) {
            map.put(p.getClass().getSimpleName() + ":" + p.getID(), p);
        }
        try {
            settingsWrite(path, map);
        } finally {
            // Every exit, a failed exchange too, resumes the keep-alive.
            F2xProto.getInstance().setPauseKa(false);
        }
    }
}
