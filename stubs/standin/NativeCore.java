/*
 * Stand-in for the session state of libgarmevel-sdk-android, the maker's native core, which
 * can't be had here. It keeps what the core keeps for its one native session (the registered
 * receivers and transmitters, the audio mode, the beacons) and plays the air: what transmitters
 * send can be read, and a tone from another device can be heard. The shadows beside it are the
 * core's native methods under Robolectric.
 */
package standin;

import com.garmevel.common.exceptions.InvalidArgumentException;
import com.garmevel.common.exceptions.InvalidProfileException;
import com.garmevel.common.exceptions.InvalidTonePayloadException;
import com.garmevel.radius.Receiver;
import com.garmevel.radius.Tone;

import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeCore {

    /** Maximum payload in bytes of each profile the Java side names; the sizes are this stand-in's own. */
    private static final Map<String, Integer> MAX_PAYLOAD = Map.of(
            "standard", 16, "compression", 32, "pkab", 4, "dkab", 4, "ector_1", 8, "ector_2", 8,
            "pkab2", 8, "standard2", 24, "pkab2_wideband", 12, "standard2_wideband", 48);

    /** A tone on the air: the profile it was sent with and its payload. */
    public record Sent(String profile, byte[] payload) {
        @Override
        public String toString() {
            return profile + ":" + new String(payload, StandardCharsets.UTF_8);
        }
    }

    /** Each registered receiver or transmitter, mapped to the Radius it is registered on. */
    private static final Map<Object, Object> registrations = new HashMap<>();
    /** Each transmitter whose beacon is on, mapped to the tone it repeats. */
    private static final Map<Object, Sent> beacons = new HashMap<>();
    private static final List<Sent> sent = new ArrayList<>();
    /** The AudioSystemMode ordinal; 0 is IDLE. */
    private static int mode;

    private NativeCore() {
    }

    static int maxPayload(String profile) {
        return MAX_PAYLOAD.getOrDefault(profile, 0);
    }

    static void checkProfile(String profile) throws InvalidProfileException {
        if (maxPayload(profile) == 0) {
            throw new InvalidProfileException("Unknown profile: " + profile);
        }
    }

    static String profileOf(Object receiverOrTransmitter) {
        return ReflectionHelpers.getField(receiverOrTransmitter, "mProfile");
    }

    /** The registered receivers of a profile. */
    private static synchronized List<Receiver> receiversOn(String profile) {
        List<Receiver> listening = new ArrayList<>();
        for (Object registered : registrations.keySet()) {
            if (registered instanceof Receiver && profile.equals(profileOf(registered))) {
                listening.add((Receiver) registered);
            }
        }
        return listening;
    }

    static synchronized void shutdown() {
        registrations.clear();
        beacons.clear();
        mode = 0;
    }

    static synchronized boolean register(Object radius, Object item) throws InvalidArgumentException {
        Object owner = registrations.get(item);
        if (owner == radius) {
            return false;
        }
        if (owner != null) {
            throw new InvalidArgumentException("Already registered on another Radius instance");
        }
        String profile = profileOf(item);
        if (!(item instanceof Receiver) && !receiversOn(profile).isEmpty()) {
            throw new InvalidArgumentException("A receiver with profile " + profile + " is registered");
        }
        registrations.put(item, radius);
        return true;
    }

    static synchronized boolean unregister(Object radius, Object item) throws InvalidArgumentException {
        if (registrations.get(item) != radius) {
            throw new InvalidArgumentException("Not registered on this Radius instance");
        }
        registrations.remove(item);
        beacons.remove(item);
        return true;
    }

    static synchronized void unregisterAll(Object radius) {
        registrations.values().removeIf(owner -> owner == radius);
        beacons.keySet().retainAll(registrations.keySet());
    }

    static synchronized void setMode(int newMode) {
        mode = newMode;
    }

    /** The audio mode as an AudioSystemMode ordinal. */
    static synchronized int mode() {
        return mode;
    }

    /** The audio mode's AudioSystemMode name. */
    public static String modeName() {
        Class<?> modes = ReflectionHelpers.loadClass(NativeCore.class.getClassLoader(),
                "com.garmevel.radius.AudioSystem$AudioSystemMode");
        return modes.getEnumConstants()[mode()].toString();
    }

    private static Sent checkedTone(Object transmitter, Object tone) throws InvalidArgumentException {
        String profile = profileOf(transmitter);
        byte[] payload = ((Tone) tone).getData();
        int max = maxPayload(profile);
        if (payload.length > max) {
            throw new InvalidArgumentException("Payload of " + payload.length + " bytes exceeds the "
                    + max + "-byte maximum of profile " + profile);
        }
        return new Sent(profile, payload);
    }

    static void transmit(Object transmitter, Object tone) throws InvalidArgumentException {
        Sent tx = checkedTone(transmitter, tone);
        synchronized (NativeCore.class) {
            sent.add(tx);
        }
    }

    static synchronized void beacon(Object transmitter, Object tone) throws InvalidArgumentException {
        beacons.put(transmitter, checkedTone(transmitter, tone));
    }

    static synchronized void clear(Object transmitter) {
        beacons.remove(transmitter);
    }

    static synchronized void clearPendingTx() {
        beacons.clear();
    }

    /** Takes the tones sent once since the last call off the air, oldest first. */
    public static synchronized List<Sent> takeSent() {
        List<Sent> taken = new ArrayList<>(sent);
        sent.clear();
        return taken;
    }

    /** The beacons that are on now. */
    public static synchronized List<Sent> beacons() {
        return new ArrayList<>(beacons.values());
    }

    /** A tone heard from another device: every registered receiver of its profile gets it. */
    public static void hear(String profile, byte[] payload) throws InvalidTonePayloadException {
        for (Receiver receiver : receiversOn(profile)) {
            Receiver.ReceiverCallback callback = ReflectionHelpers.getField(receiver, "mCallback");
            callback.onToneReceived(receiver, new Tone(payload));
        }
    }
}
