/*
 * Checks how DeviceModel turns a model name into a model code and a set of feature flags. Each
 * test builds a model from a name through the helper, then asserts the code, the flags and the
 * file extensions that follow from it. The last test also calls parseModel twice on one instance,
 * so that an unknown name resets the code to 0 but leaves the channel layout set by the earlier
 * name.
 */
package app.camera.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceModelTest {

    /**
     * Passes null as the first constructor argument, so every result in these tests comes from the
     * name alone.
     */
    private static DeviceModel model(String name) {
        return new DeviceModel(null, name);
    }

    // BaseProfile line: frame type 3 turns on the extended (PTZ control) support the profile lacks.
    @Test
    public void gmptIsPtzIntercomModelWithAviFiles() {
        DeviceModel m = model("GMPT3");
        assertEquals(121, m.getModelCode());
        assertTrue(m.isMultiChannel());
        assertTrue(m.isSwipeEnabled());
        assertTrue(m.isSnapshotTriggered());
        assertTrue(m.supportPtzControl());
        assertEquals(".avi", m.getVideoExtension());
    }

    // Mp4Profile line: the longer prefix wins, and only LSEA with frame type 1 counts as LS-EA.
    @Test
    public void wappLseaIsNotTakenForLse() {
        // The two names share a prefix, and they get different results: WAPP-LSEA2 gives 413 with
        // the LS-EA and extended flags, while WAPP-LSE gives 412 without extended support.
        DeviceModel lsea = model("WAPP-LSEA2");
        assertEquals(413, lsea.getModelCode());
        assertTrue(lsea.isLsEaModel());
        assertTrue(lsea.hasExtendedSupport());
        assertTrue(lsea.isTwoWay());
        // LSEA2 has no stream codes, so null is expected here rather than an empty array.
        assertNull(lsea.getStreamCodes());
        DeviceModel lse = model("WAPP-LSE");
        assertEquals(412, lse.getModelCode());
        assertFalse(lse.hasExtendedSupport());
        assertEquals(".mp4", lse.getVideoFileExtension());
    }

    // Mp4Profile2 line: a doorbell with conversation, two door locks and encrypted recordings.
    @Test
    public void rvdpRasraIsConversationDoorbell() {
        DeviceModel m = model("RVDP-RASRA");
        assertEquals(611, m.getModelCode());
        assertTrue(m.isStorageless());
        assertTrue(m.supportHandUp());
        assertTrue(m.isAlarmEnabled() && m.isUpgradable());
        assertTrue(m.isBdPlaybackUnsupported());
        assertFalse(m.isNotAuth());
        assertEquals(1, m.getCodeIndex11());
    }

    // BaseProfile2 line: the LC models differ in the kind of light the live view drives.
    @Test
    public void lcModelsPickTheirLightKind() {
        // LC-RCM1 (571) has two-way audio and no lighting, and LC-REM1 is the reverse, so neither
        // flag follows from the shared LC prefix alone.
        DeviceModel rcm = model("LC-RCM1");
        assertEquals(571, rcm.getModelCode());
        assertTrue(rcm.isTwoWay());
        assertFalse(rcm.supportLighting());
        assertTrue(rcm.supportsAdvanceSettings());
        DeviceModel rem = model("LC-REM1");
        assertFalse(rem.isTwoWay());
        assertTrue(rem.supportLighting());
    }

    // Unknown names give code 0 and keep the profile already picked (here two channels); 4:3 only
    // for codes 1 to 3.
    @Test
    public void unknownModelKeepsCurrentProfile() {
        // A null name is accepted: the code is 0, the name stays null and the file extension is
        // .avi.
        DeviceModel m = model(null);
        assertEquals(0, m.getModelCode());
        assertNull(m.getName());
        assertEquals(".avi", m.getFileExtension());
        assertEquals(1, model("DWS2").getAspectType());
        // XYZ is parsed on the same instance after DC-X1R, so the expected channels {0, 1} are the
        // ones DC-X1R set, while the aspect type drops to 0 along with the code.
        m.parseModel("DC-X1R");
        m.parseModel("XYZ");
        assertEquals(0, m.getAspectType());
        assertArrayEquals(new byte[]{0, 1}, m.getChannels());
    }
}
