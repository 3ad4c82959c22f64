/*
 * Reads a handheld VHF radio's channel table and general settings through the F2xProto singleton
 * and copies the values into the matching StationParameter objects. reader keys each parameter by
 * its simple class name and ID, then retries read. read pauses the keep-alive and fetches 64
 * blocks of two channel records each, checking each record's channel number. It then passes the
 * list to parseChannelSettings and reads the general block at offset 1024 into parseGenSettings.
 * Channel values are applied later on the Swing event thread; general values are applied directly
 * on the reading thread.
 */
package callanex.core.proto.f25x;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import callanex.core.ParametersReader;
import callanex.core.ProgressController;
import callanex.core.StationParameter;

public class VHFHandheldRadioParametersReader implements ParametersReader {

    /**
     * Decodes each 8-byte channel record and the general-settings block; one instance serves every
     * read.
     */
    private VHFHandheldRadioSettingsFactory settingsFactory = new VHFHandheldRadioSettingsFactory();
    /**
     * Stays null until setProgressListener is called; each progress update is skipped while it is
     * null, and C_Read receives it as it is.
     */
    private ProgressController progressController = null;

    /**
     * Builds the key that reader() derives from a parameter's simple class name and ID, so channel
     * 5 looks up "VHFRxFrequencyF140T175StationParameter:5"; the writer builds the same keys.
     */
    protected String getVHFRxFrequencyKey(int chNo) {
        return "VHFRxFrequencyF140T175StationParameter:" + chNo;
    }

    protected String getVHFTxFrequencyKey(int chNo) {
        return "VHFTxFrequencyF140T175StationParameter:" + chNo;
    }

    /**
     * Copies the decoded general settings into the station-wide parameters with ID 1, skipping any
     * absent from the map. The caller must pass the VHF general-settings subclass; otherwise the
     * cast throws ClassCastException, which read() counts as a failed attempt.
     */
    protected void parseGenSettings(RadioSettingsFactory.GeneralSettings settings, Map<String, StationParameter> map) throws IOException {
        // Обрабатываем дополнительные настройки станции

        VHFHandheldRadioSettingsFactory.VHFHandheldRadioGeneralSettings general
                = (VHFHandheldRadioSettingsFactory.VHFHandheldRadioGeneralSettings) settings;
        StationParameter p;

        p = map.get("KeyFunc01HandheldStationParameter:1");
        if (p != null) {
            p.setValue(Integer.toString(general.gsFPKey1Func));
        }

        p = map.get("KeyFunc02HandheldStationParameter:1");
        if (p != null) {
            p.setValue(Integer.toString(general.gsFPKey2Func));
        }
        p = map.get("KeyFunc03HandheldStationParameter:1");
        if (p != null) {
            p.setValue(Integer.toString(general.gsFPKey3Func));
        }

        p = map.get("PTTTimeoutStationParameter:1");
        if (p != null) {
            p.setValue(Integer.toString(general.gsTOT));
        }

        p = map.get("KeyToneDurationStationParameter:1");
        if (p != null) {
            p.setValue(Integer.toString(general.gsCallTone1Interval));
        }

        p = map.get("KeyToneStationParameter:1");
        if (p != null) {
            p.setValue(Integer.toString(general.gsCallTone1));
        }

        // Only the value 1 is shown as on; 0 or any other value is shown as off.
        p = map.get("EnergySaveStationParameter:1");
        if (p != null) {
            p.setValue(general.gsEnergySave == 1 ? "Вкл" : "Выкл");
        }
    }

    /**
     * Applies each decoded channel to its parameters, keyed by ChID. Lookups and progress run on
     * the calling thread, but the setValue calls are queued with invokeLater, so they may still be
     * pending when this method returns.
     */
    protected void parseChannelSettings(Collection<RadioSettingsFactory.ChSettings> settings,
            Map<String, StationParameter> map) throws IOException {

        // Обрабатываем настройки каналов станции
        if (settings == null) {
            // A null list is reported as a connection failure rather than treated as no channels.
            throw new IOException("Ошибка соединения с радиостанцией!");
        }

        // Returning here also avoids dividing by a zero size below.
        if (settings.isEmpty()) {
            return;
        }

        // 128 channels give steps of 100/128, ending at 100.
        float progressStep = 100.0f / settings.size();
        float progress = 0;

        for (final RadioSettingsFactory.ChSettings setting : settings) {
            final VHFHandheldRadioSettingsFactory.VHFHandheldRadioChSettings channel
                    = (VHFHandheldRadioSettingsFactory.VHFHandheldRadioChSettings) setting;
            // Any of these is null when the caller supplied no such parameter; each one is checked
            // inside the task.
            final StationParameter VHFRxFrequency = map.get(getVHFRxFrequencyKey(channel.ChID));
            final StationParameter VHFTxFrequency = map.get(getVHFTxFrequencyKey(channel.ChID));
            final StationParameter RxTone = map.get("RxToneStationParameter:" + channel.ChID);
            final StationParameter TxTone = map.get("TxToneStationParameter:" + channel.ChID);
            final StationParameter ChannelOn = map.get("ChannelOnStationParameter:" + channel.ChID);
            final StationParameter TxPower = map.get("TxPowerStationParameter:" + channel.ChID);
            final StationParameter BW = map.get("ChannelBWStationParameter:" + channel.ChID);
            final StationParameter SQL = map.get("ChannelSQLLevelStationParameter:" + channel.ChID);
            final StationParameter Scan = map.get("ChannelScanListStationParameter:" + channel.ChID);

            // Progress advances before the empty-channel check, so skipped channels still count
            // toward the 100.
            if (progressController != null) {
                progressController.updateProgress((int) (progress += progressStep));
            }

            // A channel lacking either frequency is left out, and its parameters keep whatever
            // values they had.
            if (channel.FreqRX <= 0 || channel.FreqTX <= 0) {
                // не заполненный канал
                continue;
            }

            // Runs later on the Swing event thread. An IllegalArgumentException from any setValue
            // is printed and stops the remaining fields of this channel only, not the other
            // channels.
            Runnable r = new Runnable() {
                @Override
                public void run() {

                try {
                    if (VHFRxFrequency != null) {
                        VHFRxFrequency.setValue(Integer.toString(channel.FreqRX));
                    }
                    if (VHFTxFrequency != null) {
                        VHFTxFrequency.setValue(Integer.toString(channel.FreqTX));
                    }
                    if (RxTone != null) {
                        RxTone.setValue(Integer.toString(channel.SubToneRX));
                    }
                    if (TxTone != null) {
                        TxTone.setValue(Integer.toString(channel.SubToneTX));
                    }
                    if (ChannelOn != null) {
                        ChannelOn.setValue(channel.isOn ? "Вкл" : "Выкл");
                    }
                    if (TxPower != null) {
                        // Device power codes 0, 1 and 2 become display values 1, 2 and 3; any
                        // other code, such as 3, becomes 0. The writer applies the inverse.
                        switch (channel.TXPwr) {
                            case 0:
                                TxPower.setValue("1");
                                break;
                            case 1:
                                TxPower.setValue("2");
                                break;
                            case 2:
                                TxPower.setValue("3");
                                break;
                            default:
                                TxPower.setValue("0");
                                break;
                        }
                    }
                    if (BW != null) {
                        // true is shown as narrow and false as wide.
                        BW.setValue(channel.BW ? "Узкая" : "Широкая");
                    }
                    if (SQL != null) {
                        SQL.setValue(Integer.toString(channel.SqlLev));
                    }
                    if (Scan != null) {
                        // Device scan codes 0, 1, 4, 5, 6 and 7 become list indexes 0 to 5; codes
                        // 2, 3 or above 7 leave the parameter unchanged.
                        switch (channel.ScanProperty) {
                            case 0:
                                Scan.setValue(Integer.toString(0));
                                break;
                            case 1:
                                Scan.setValue(Integer.toString(1));
                                break;
                            case 4:
                                Scan.setValue(Integer.toString(2));
                                break;
                            case 5:
                                Scan.setValue(Integer.toString(3));
                                break;
                            case 6:
                                Scan.setValue(Integer.toString(4));
                                break;
                            case 7:
                                Scan.setValue(Integer.toString(5));
                                break;
                        }
                    }

                } catch (IllegalArgumentException ex) {
                    System.err.println("ex: " + ex.getMessage());
                }
                }
            };
            SwingUtilities.invokeLater(r);
        }
    }

    
    /**
     * Pulls the whole channel area and the general block from the radio and fills the map's
     * parameters. On an exception the keep-alive is not resumed here; reader() does that before
     * retrying.
     */
    protected void read(String path, Map<String, StationParameter> map) throws IOException {
        Collection<RadioSettingsFactory.ChSettings> chSettings = new LinkedList<>();

        {
            // Обработка настроек каналов                    
            float step = 1600.0f;
            // 1600/1024 equals 100/64, so block indices 0 to 63 map to progress 0 to about 98.
            step /= 1024.0f;
            float progress = 0.0f;

            F2xProto radio = F2xProto.getInstance();
            // Stays paused through all the block reads, the 2 s wait and the general settings below.
            radio.setPauseKa(true);

            int offset = 0;

            // Offsets 0 to 1008 give 64 reads covering 1024 bytes, which is 128 channels.
            while (offset < 1024) {
                byte[] data;

                try {
                    // Bytes 0 to 7 of each block are used as the first channel record and bytes 8
                    // to 15 as the second. Any exception from the exchange becomes an IOException
                    // naming the offset.
                    data = radio.C_Read(offset, progressController);

                } catch (Exception ex) {
                    throw new IOException("Error on offset=" + offset + ", ex: " + ex.getMessage());
                }

                // A null block aborts this attempt; reader() then retries the whole read.
                if (data == null) {
                    throw new IOException("Can't read station, offset = " + offset);
                }

                // первый канал в блоке
                VHFHandheldRadioSettingsFactory.VHFHandheldRadioChSettings channel
                        = (VHFHandheldRadioSettingsFactory.VHFHandheldRadioChSettings)
                        settingsFactory.constructChSettings(data);
                // bank only appears in the duplicate-ID message.
                final int bank = offset / 112;
                // ChID comes from the offset, not from the data: offset 0 gives 1, offset 16 gives
                // 3, and the last offset, 1008, gives 127.
                channel.ChID = offset / 8 + 1;
                // ChNo counts 1 to 16 within each group of 16, so ChID 17 expects 1 and ChID 32
                // expects 16. If the decoded ChNo differs, a fresh settings object carrying only
                // the expected ChNo is stored in its place, and the decoded fields are dropped.
                int expectedChNo = (channel.ChID - 1) % 16 + 1;
                if (expectedChNo != channel.ChNo) {
                    channel = new VHFHandheldRadioSettingsFactory.VHFHandheldRadioChSettings();
                    channel.ChNo = expectedChNo;
                    chSettings.add(channel);
                } else if (!chSettings.contains(channel)) {
                    chSettings.add(channel);
                } else {
                    System.err.println("Error reading station, duplicate ID ch.ChNo = " + channel.ChNo + ", bank = " + bank);
                }

                // The second record in the block gets a ChID one above the first and goes through
                // the same check.
                channel = (VHFHandheldRadioSettingsFactory.VHFHandheldRadioChSettings)
                                        settingsFactory.constructChSettings(Arrays.copyOfRange(data, 8, 16));
                channel.ChID = offset / 8 + 2;

                expectedChNo = (channel.ChID - 1) % 16 + 1;
                if (expectedChNo != channel.ChNo) {
                    channel = new VHFHandheldRadioSettingsFactory.VHFHandheldRadioChSettings();
                    channel.ChNo = expectedChNo;
                    chSettings.add(channel);
                } else if (!chSettings.contains(channel)) {
                    chSettings.add(channel);
                } else {
                    System.err.println("Error reading station, duplicate ID ch.ChNo = " + channel.ChNo + ", bank = " + bank);
                }

                // Progress is reported before the increment, so the first block reports 0.
                if (progressController != null) {
                    progressController.updateProgress((int) (step * progress));
                }

                progress += 1.0f;
                offset += 16;
            }

            try {
                // An interrupt during this wait is swallowed, and the read continues.
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                // do nothing
            }

            // Channel parameters are handed over before the general block is read, so a later
            // failure there can leave channel values already queued for the event thread.
            parseChannelSettings(chSettings, map);

            // Читаем дополнительные настройки
            int rtr = 5;
            // The pre-decrement allows 4 attempts. A null reply or an exception uses one up. After
            // 4 failures the general settings are left untouched and the read fails.
            while (--rtr != 0) {
                try {
                    // The general settings follow the 1024 bytes of channels, at offset 1024.
                    byte[] data = radio.C_Read(1024, progressController);
                    if (data == null) {
                        continue;
                    }
                    RadioSettingsFactory.GeneralSettings gs = settingsFactory.constructGeneralSettings(data);
                    parseGenSettings(gs, map);
                    break;
                } catch (Exception ex) {
                    System.err.println("Error on offset=" + 1024 + ", ex: " + ex.getMessage());
                }
            }
            // Reached only when every attempt failed; the keep-alive stays paused until reader()
            // resumes it.
            if (rtr == 0) {
                throw new IOException("Ошибка чтения общих настроек!");
            }

            // Resumed here only on the success path.
            radio.setPauseKa(false);
        }
    }

    @Override
    public void setProgressListener(ProgressController progressController) {
        this.progressController = progressController;
    }

    /**
     * Builds the lookup map and makes up to 4 attempts at read(), 500 ms apart.
     */
    @Override
    public void reader(String path, Set<StationParameter> parameters) throws IOException {
        Map<String, StationParameter> map = new HashMap<>();
        for (StationParameter p : parameters) {
            // Keys are the simple class name, a colon and the ID, e.g.
            // "TxPowerStationParameter:7", matching the strings the parse methods look up; a later
            // parameter with the same class and ID replaces the earlier one.
            map.put(p.getClass().getSimpleName() + ":" + p.getID(), p);
        }
        int rtr = 4;
        while (rtr != 0) {
            try {
                read(path, map);
                break;
            } catch (Exception ex) {
                // A failed read leaves the keep-alive paused, so it is resumed before each retry
                // and before the final failure.
                F2xProto.getInstance().setPauseKa(false);
                // As rtr counts 4, 3, 2, 1, the fourth failure is rethrown, carrying only the
                // original message.
                if (rtr <= 1) {
                    throw new IOException(ex.getMessage());
                }
                try {
                    Thread.sleep(500);
                    rtr--;
                } catch (InterruptedException ie) {
                    Logger.getLogger(VHFHandheldRadioParametersReader.class.getName()).log(Level.SEVERE, null, ie);
                    // An interrupt while waiting ends the loop, and the method returns without an
                    // exception.
                    break;
                }
            }
        }
    }
}
