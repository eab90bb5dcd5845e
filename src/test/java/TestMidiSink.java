/*
 * Provider lists one device, INFO, and getDevice hands out a new sink for it. The sink is also its
 * own only receiver. send drops every message, and the sink has no transmitter, channels,
 * soundbank or instruments. Its only state is the open flag that open and close set.
 */
import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

// A MIDI synthesizer that plays nothing and needs no sound card, so that the emulator's MIDI player can run on a
// machine without audio; picked as the default one by the javax.sound.midi.Synthesizer property.
public class TestMidiSink implements Synthesizer, Receiver {
    /**
     * MidiDevice.Info has a protected constructor, so an empty anonymous subclass is used to
     * create one.
     */
    static final Info INFO = new Info("Test sink", "tests", "MIDI sink for machines without audio", "1") {
    };
    boolean open;

    public static class Provider extends MidiDeviceProvider {
        public Info[] getDeviceInfo() {
            return new Info[] {INFO};
        }

        /**
         * The info argument is not checked, and every call builds a new sink, so each has its own
         * open flag.
         */
        public MidiDevice getDevice(Info info) {
            return new TestMidiSink();
        }
    }

    public Info getDeviceInfo() {
        return INFO;
    }

    public void open() {
        this.open = true;
    }

    public void close() {
        this.open = false;
    }

    public boolean isOpen() {
        return this.open;
    }

    /**
     * -1 is the MidiDevice value for a device that does not support timestamps.
     */
    public long getMicrosecondPosition() {
        return -1;
    }

    /**
     * -1 means any number of receivers; zero transmitters matches getTransmitter throwing.
     */
    public int getMaxReceivers() {
        return -1;
    }

    public int getMaxTransmitters() {
        return 0;
    }

    public Receiver getReceiver() {
        // Every receiver request gets this same object, so all messages end up in send.
        return this;
    }

    public java.util.List<Receiver> getReceivers() {
        return java.util.Collections.singletonList((Receiver) this);
    }

    public Transmitter getTransmitter() {
        throw new UnsupportedOperationException();
    }

    public java.util.List<Transmitter> getTransmitters() {
        return java.util.Collections.emptyList();
    }

    /**
     * Messages are dropped, so nothing is ever played.
     */
    public void send(MidiMessage message, long timeStamp) {
    }

    public int getMaxPolyphony() {
        return 0;
    }

    public long getLatency() {
        return 0;
    }

    /**
     * Empty arrays here and below, not null, so callers that loop over the result just get
     * nothing.
     */
    public MidiChannel[] getChannels() {
        return new MidiChannel[0];
    }

    public VoiceStatus[] getVoiceStatus() {
        return new VoiceStatus[0];
    }

    public boolean isSoundbankSupported(Soundbank soundbank) {
        return false;
    }

    public boolean loadInstrument(Instrument instrument) {
        return false;
    }

    public void unloadInstrument(Instrument instrument) {
    }

    public boolean remapInstrument(Instrument from, Instrument to) {
        return false;
    }

    /**
     * A null default soundbank is how Synthesizer reports that there is none.
     */
    public Soundbank getDefaultSoundbank() {
        return null;
    }

    public Instrument[] getAvailableInstruments() {
        return new Instrument[0];
    }

    public Instrument[] getLoadedInstruments() {
        return new Instrument[0];
    }

    public boolean loadAllInstruments(Soundbank soundbank) {
        return false;
    }

    public void unloadAllInstruments(Soundbank soundbank) {
    }

    public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) {
        return false;
    }

    public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {
    }
}
