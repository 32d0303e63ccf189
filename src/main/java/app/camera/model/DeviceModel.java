/*
 * Wraps one capability profile chosen from a device model name and forwards the ModelCapabilities
 * queries to it. parseModel maps the name to an integer code through an ordered chain of prefix
 * and exact matches, then dispatchModelProfile swaps in the profile object for that code. Until a
 * name is parsed, and for codes no case handles, the existing delegate keeps answering, which is
 * the initial BaseProfile unless an earlier parse replaced it. hasExtendedSupport combines the
 * profile flag with frame-type and model-code checks, and the index helpers search the frame-type
 * and codec lists. The aliases at the end give screens their own names for the same flags.
 */
package app.camera.model;

import android.content.Context;
import android.util.Log;

public class DeviceModel implements ModelCapabilities {


    /**
     * Log tag for the parseModel trace.
     */
    private static final String TAG = "p";
    /**
     * Static, so switching it turns the parseModel trace on or off for every instance at once.
     */
    private static boolean debug = false;
    /**
     * Raw name from the last parseModel, stored before matching; empty until then, and null if
     * null was passed.
     */
    private String modelName = "";
    /**
     * Result of the last parseModel; 0 for an empty, unknown or null name.
     */
    private int modelCode = 0;
    /**
     * Starts as BaseProfile so every forwarded query has a target before any parse; only
     * setDelegate replaces it.
     */
    private ModelCapabilities delegate = new BaseProfile();
    /**
     * Leaves the name empty, the code 0 and the delegate at BaseProfile; the context is not kept.
     */
    public DeviceModel(Context context) {
        modelCode = 0;

    }

    /**
     * Runs the full mapping at once, so the profile matches the name from construction on; the
     * context is not kept.
     */
    public DeviceModel(Context context, String model) {
        parseModel(model);
    }

    /**
     * Each forwarding method reads the delegate at call time, so its answer changes as soon as
     * parseModel swaps the profile.
     */
    @Override
    public int[] getFpsSteps() {
        return delegate.getFpsSteps();
    }

    @Override
    public int[] getBitrateSteps() {
        return delegate.getBitrateSteps();
    }

    @Override
    public boolean isStereoAudio() {
        return delegate.isStereoAudio();
    }

    @Override
    public byte[] getChannelCodes() {
        return delegate.getChannelCodes();
    }

    @Override
    public boolean isHeartbeat() {
        return delegate.isHeartbeat();
    }

    @Override
    public boolean isAlarmEnabled() {
        return delegate.isAlarmEnabled();
    }

    @Override
    public byte[] getAlarmBytes() {
        return delegate.getAlarmBytes();
    }

    @Override
    public boolean isTwoWay() {
        return delegate.isTwoWay();
    }

    @Override
    public boolean isTalkback() {
        return delegate.isTalkback();
    }

    @Override
    public boolean isFeatureSupported() {
        return delegate.isFeatureSupported();
    }

    @Override
    public boolean isSnapshotTriggered() {
        return delegate.isSnapshotTriggered();
    }

    @Override
    public boolean isUpgradable() {
        return delegate.isUpgradable();
    }

    @Override
    public boolean hasExtendedSupport() {
        // True when the profile says so, or when hasSpecialCode finds code 3 in the frame types or
        // an isLsEaModel match; with WappRsProfile's frames {0, 3}, code 3 sits at index 1, so
        // this is true either way.
        return this.delegate.hasExtendedSupport() || hasSpecialCode();
    }

    @Override
    public byte[] getQualityCodes() {
        return delegate.getQualityCodes();
    }

    @Override
    public boolean isScheduleSupported() {
        return delegate.isScheduleSupported();
    }

    @Override
    public byte[] getAlarmCodes() {
        return delegate.getAlarmCodes();
    }

    @Override
    public boolean isDualStream() {
        return delegate.isDualStream();
    }

    /**
     * Position of code 11 in the frame types, or -1 when absent.
     */
    public int getCodeIndex11() {
        return indexOfCode(11);
    }

    /**
     * Null-safe and case-sensitive, so a name starting "do" gives false.
     */
    public static boolean isDoModel(String model) {
        return model != null && model.startsWith("DO");
    }

    public String getModelName() {
        return this.modelName;
    }

    public int getModelCode() {
        return this.modelCode;
    }

    /**
     * Position of code 1 in the frame types; BaseProfile2's {0, 1, 3} gives 1, and -1 means
     * absent.
     */
    public int getCodeIndex1() {
        return indexOfCode(1);
    }

    // Maps the model name to a model code and selects the matching capability profile.
    public int parseModel(String model) {
        // The trace is written only while the static debug switch is on.
        if (debug) {
            Log.d(TAG, "parseModel(" + model + ")");
        }
        // Stored before matching, so getModelName returns the raw input even when the code ends up
        // 0.
        modelName = model;
        try {
            // A null model throws here; the catch below turns that into code 0, while modelName
            // stays null.
            if (modelName.length() == 0) {
                modelCode = 0;
            } else if (modelName.startsWith("DWS")||modelName.startsWith("DWH3")) {
                modelCode = 1;
            } else if (modelName.startsWith("DWH5")) {
                modelCode = 2;
            } else if (modelName.startsWith("LC-W2")) {
                modelCode = 575;
            } else if (modelName.startsWith("LC-RCM")) {
                modelCode = 571;
            } else if (modelName.startsWith("LC-RDM")) {
                modelCode = 572;
            } else if (modelName.startsWith("LC-REM")) {
                modelCode = 573;
            } else if (modelName.startsWith("LC-RFM")) {
                modelCode = 574;
            } else if (modelName.startsWith("LC-RES")) {
                modelCode = 563;
            } else if (modelName.startsWith("LC-RDS")) {
                modelCode = 562;
            } else if (modelName.startsWith("LC-RCS")) {
                modelCode = 561;
            } else if (modelName.startsWith("LC-RAS")) {
                modelCode = 560;
            } else if (modelName.startsWith("WAPP-RJS")) {
                modelCode = 452;
            } else if (modelName.startsWith("WAPP-RAS")) {
                modelCode = 453;
            } else if (modelName.startsWith("WAPP-RCS")) {
                modelCode = 451;
            } else if (modelName.startsWith("WAPP-RS")) {
                modelCode = 450;
            } else if (modelName.startsWith("WAPP-PSB")) {
                modelCode = 441;
            } else if (modelName.startsWith("WAPP-PS")) {
                modelCode = 440;
            } else if (modelName.startsWith("WAPP-NS")) {
                modelCode = 430;
            } else if (modelName.startsWith("WAPP-MS")) {
                modelCode = 551;
            } else if (modelName.startsWith("WAPP-EMS")) {
                modelCode = 552;
            } else if (modelName.startsWith("WAPP-LSEP")) {
                // The three WAPP-LSE variants sit ahead of WAPP-LSE and WAPP-LS for the same
                // reason; "WAPP-LSEP1" reaches 414 only because WAPP-LSEP is tested first.
                modelCode = 414;
            } else if (modelName.startsWith("WAPP-LSEA")) {
                modelCode = 413;
            } else if (modelName.startsWith("WAPP-LSE")) {
                modelCode = 412;
            } else if (modelName.startsWith("WAPP-LSC")) {
                modelCode = 411;
            } else if (modelName.startsWith("WAPP-LS")) {
                modelCode = 410;
            } else if (modelName.startsWith("WAPP-EHS")) {
                modelCode = 420;
            } else if (modelName.startsWith("WAPP-EI2R")) {
                modelCode = 531;
            } else if (modelName.startsWith("WAPP-JSP")) {
                modelCode = 522;
            } else if (modelName.startsWith("WAPP-JSR")) {
                modelCode = 523;
            } else if (modelName.startsWith("WAPP-JS")) {
                modelCode = 521;
            } else if (modelName.startsWith("WAPP-QSR")) {
                modelCode = 512;
            } else if (modelName.startsWith("WAPP-QS")) {
                modelCode = 513;
            } else if (modelName.startsWith("WAPP-ESR")) {
                modelCode = 511;
            } else if (modelName.startsWith("WAPP-ES")) {
                modelCode = 501;
            } else if (modelName.startsWith("WAPP-CS")) {
                modelCode = 401;
            } else if (modelName.equals("WAPP")) {
                modelCode = 3;
            } else if (modelName.equals("DC-X1R")) {
                modelCode = 542;
            } else if (modelName.equals("DC-X1")) {
                modelCode = 541;
            } else if (modelName.equals("DC-X2R")) {
                modelCode = 544;
            } else if (modelName.equals("DC-X2")) {
                modelCode = 543;
            } else if (modelName.equals("DP-D2R")) {
                modelCode = 546;
            } else if (modelName.equals("DP-D2A")) {
                modelCode = 547;
            } else if (modelName.equals("DP-D2")) {
                modelCode = 545;
            } else if (modelName.startsWith("GMAPP3B")) {
                modelCode = 32;
            } else if (modelName.startsWith("GMAPP3D")) {
                modelCode = 33;
            } else if (modelName.startsWith("GMAPP3E")) {
                modelCode = 34;
            } else if (modelName.startsWith("GMAPP3F")) {
                modelCode = 35;
            } else if (modelName.startsWith("GMAPP5")) {
                modelCode = 51;
            } else if (modelName.startsWith("GMAPP4")) {
                modelCode = 41;
            } else if (modelName.startsWith("GMAPP3")) {
                modelCode = 31;
            } else if (modelName.startsWith("GMAPP2")) {
                modelCode = 21;
            } else if (modelName.equals("GMAPP")) {
                modelCode = 11;
            } else if (modelName.startsWith("GMPT3")) {
                modelCode = 121;
            } else if (modelName.startsWith("GMPT2")) {
                modelCode = 111;
            } else if (modelName.equals("GMPT")) {
                modelCode = 101;
            } else if (modelName.startsWith("OV788") || modelName.equals("RVDP-OAS")) {
                modelCode = 201;
            } else if (modelName.startsWith("HDNVR4")) {
                modelCode = 301;
            } else if (modelName.startsWith("HDNVR9")) {
                modelCode = 311;
            } else if (modelName.equals("RVDP-DSI")) {
                modelCode = 603;
            } else if (modelName.equals("RVDP-HSR")) {
                modelCode = 630;
            } else if (modelName.equals("RVDP-EGS")) {
                modelCode = 604;
            } else if (modelName.equals("RVDP-OCSRO")) {
                modelCode = 650;
            } else if (modelName.equals("RVDP-RASRA")) {
                modelCode = 611;
            } else if (modelName.equals("RVDP-RASU")) {
                modelCode = 613;
            } else if (modelName.equals("RVDP-RASR")) {
                modelCode = 612;
            } else if (modelName.equals("RVDP-RCSRA")) {
                modelCode = 622;
            } else if (modelName.equals("RVDP-RCSC")) {
                modelCode = 624;
            } else if (modelName.equals("RVDP-RCSR")) {
                modelCode = 623;
            } else if (modelName.startsWith("RVDP-RCSU") || modelName.startsWith("DP-D1")) {
                modelCode = 621;
            } else if (modelName.startsWith("RVDP-RCS")) {
                modelCode = 620;
            } else if (modelName.equals("RVDP-RAS")) {
                modelCode = 610;
            } else if (modelName.equals("RVDP-JS")) {
                modelCode = 601;
            } else if (modelName.equals("RVDP-ES")) {
                modelCode = 602;
            } else if (modelName.equals("SAPP-IS")) {
                modelCode = 703;
            } else if (modelName.equals("SMH-T1R")) {
                modelCode = 801;
            } else {
                // Unknown names give 0, which dispatchModelProfile has no case for.
                modelCode = 0;
            }
        } catch (Exception e) {
            // Any exception while matching, such as the one from a null name, resets the code to
            // 0.
            modelCode = 0;
        }
        // Dispatch runs only after the code is settled; for code 0 the earlier delegate stays, so
        // parsing an unknown name after a known one keeps the previous profile.
        dispatchModelProfile(modelCode);
        // The returned code is the same value getModelCode reports afterwards.
        return modelCode;
    }

    /**
     * Position of code 3 in the frame types, or -1 when absent.
     */
    public int getCodeIndex3() {
        return indexOfCode(3);
    }

    public boolean hasSpecialStreams() {
        // True when the profile reports several channels or a dual stream; WappRjsProfile reports
        // both.
        return isMultiChannel() || isDualStream();
    }

    public boolean isLsEaModel() {
        // Needs frame code 1, then code 453, code 575 or a WAPP-LSEA name; an LC-RAS device (code
        // 560, frames {0, 1}) has code 1 at index 1 but none of the others, so it gives false.
        return getCodeIndex1() >= 0 && (getModelCode() == 453 || getModelCode() == 575 || getModelName().startsWith("WAPP-LSEA"));
    }

    public boolean lacksStorageless() {
        // Inverse of the profile's isStorageless; OvProfile reports storageless, so OV788 and
        // RVDP-OAS models give false.
        return !delegate.isStorageless();
    }
    public boolean hasSupportedArray() {
        // Needs a non-null, non-empty list; getFpsSteps is asked twice, once per test.
        return getFpsSteps() != null && getFpsSteps().length > 0;
    }

    @Override
    public boolean isBasicMode() { return delegate.isBasicMode(); }

    public boolean hasAnyArray() {
        // Unlike hasSupportedArray, an empty array counts here; LcRasProfile returns both lists,
        // so its models give true.
        return getFramerateSteps() != null || getResolutionSteps() != null;
    }

    @Override
    public boolean isPanoramic() {
        return delegate.isPanoramic();
    }

    @Override
    public boolean isZoomSupported() {
        return delegate.isZoomSupported();
    }

    public boolean hasSpecialCode() {
        // Frame code 3 alone is enough; otherwise isLsEaModel decides. hasExtendedSupport ORs this
        // result in.
        return getCodeIndex3() >= 0 || isLsEaModel();
    }
    @Override
    public boolean isMotionDetectSupported() { return delegate.isMotionDetectSupported(); }

    public boolean matchesCodeIndex3(int modelCode) {
        // Compares the position of code 3 with the argument; passing -1 asks whether code 3 is
        // absent.
        return getCodeIndex3() == modelCode;
    }

    @Override
    public byte[] getFrameTypes() {
        return delegate.getFrameTypes();
    }

    @Override
    public boolean isNightMode() {
        return delegate.isNightMode();
    }

    // Position of the given code within the frame types, or -1 if absent.
    private int indexOfCode(int code) {
        // Reads the list through getFrameTypes, so the result follows whichever profile parseModel
        // last set.
        byte[] frameTypes = getFrameTypes();
        if (frameTypes != null) {
            for (int i = 0; i < frameTypes.length; i++) {
                if (frameTypes[i] == code) {
                    return i;
                }
            }
        }
        // Also the answer for a null list, so callers cannot tell a null list from an absent code.
        return -1;
    }

    public boolean matchesCodeIndex1(int code) {
        // Same comparison as matchesCodeIndex3, but for code 1.
        return getCodeIndex1() == code;
    }

    @Override
    public int[] getFramerateSteps() { return delegate.getFramerateSteps(); }

    @Override
    public boolean isRecordingSupported() {
        return this.delegate.isRecordingSupported();
    }

    @Override
    public int[] getBitrateLimits() {
        return delegate.getBitrateLimits();
    }

    @Override
    public boolean isRotationSupported() {
        return delegate.isRotationSupported();
    }

    @Override
    public boolean isPlaybackSupported() {
        return delegate.isPlaybackSupported();
    }

    @Override
    public byte[] getStorageCodes() {
        return delegate.getStorageCodes();
    }

    @Override
    public boolean isMirrorSupported() {
        return delegate.isMirrorSupported();
    }

    @Override
    public boolean isCloudSupported() {
        return delegate.isCloudSupported();
    }

    @Override
    public boolean isAudioEnabled() { return delegate.isAudioEnabled(); }

    @Override
    public int[] getEncodingSteps() { return delegate.getEncodingSteps(); }

    @Override
    public boolean isEventSupported() {
        return delegate.isEventSupported();
    }

    @Override
    public boolean isWatermarked() {
        return delegate.isWatermarked();
    }

    @Override
    public boolean isEncrypted() {
        return delegate.isEncrypted();
    }

    @Override
    public boolean isOsdEnabled() {
        return delegate.isOsdEnabled();
    }

    @Override
    public boolean isHdSupported() { return delegate.isHdSupported(); }

    @Override
    public boolean isPrivacyMask() { return delegate.isPrivacyMask(); }

    @Override
    public byte[] getOsdCodes() {
        return delegate.getOsdCodes();
    }

    @Override
    public byte[] getStreamCodes() {
        return delegate.getStreamCodes();
    }

    private void setDelegate(ModelCapabilities profile) {
        // The only place the delegate changes; every forwarded query picks up the new profile on
        // its next call.
        this.delegate = profile;
    }

    public static boolean isCoOrDoModel(String model) {
        // Null-safe, since both prefix tests return false for null.
        return isCoModel(model) || isDoModel(model);
    }

    public static boolean isCoModel(String model) {
        // Case-sensitive prefix test; null gives false.
        return model != null && model.startsWith("CO");
    }

    @Override
    public byte[] getCodecBytes() {
        return delegate.getCodecBytes();
    }
    @Override
    public String getFileExtension() {
        return delegate.getFileExtension();
    }

    /**
     * Builds a fresh profile on each call, and codes that share a case share a profile class; 101,
     * 111 and 121 all get GmptProfile.
     */
    private void dispatchModelProfile(int type) {
        switch (type) {
            case 1:
                setDelegate(new DwsProfile());
                return;
            case 2:
                setDelegate(new Dwh5Profile());
                return;
            case 3:
                setDelegate(new ShortVideoProfile());
                return;

            // GMAPP codes pair up: 11 and 41 use GmappProfile, 21 and 51 Gmapp2Profile, 31 and 32
            // Gmapp3Profile, and 33 and 34 Gmapp3dProfile.
            case 11:
                setDelegate(new GmappProfile());
                return;
            case 21:
                setDelegate(new Gmapp2Profile());
                return;
            case 31:
                setDelegate(new Gmapp3Profile());
                return;
            case 32:
                setDelegate(new Gmapp3Profile());
                return;
            case 33:
                setDelegate(new Gmapp3dProfile());
                return;
            case 34:
                setDelegate(new Gmapp3dProfile());
                return;
            case 35:
                setDelegate(new Gmapp3fProfile());
                return;
            case 41:
                setDelegate(new GmappProfile());
                return;
            case 51:
                setDelegate(new Gmapp2Profile());
                return;
            case 101:
            case 111:
            case 121:
                setDelegate(new GmptProfile());
                return;
            case 201:
                setDelegate(new OvProfile());
                return;
            case 301:
                setDelegate(new Hdnvr4Profile());
                return;
            case 311:
                setDelegate(new Hdnvr9Profile());
                return;
            // WAPP-CS (401) and WAPP-EHS (420) share LowRateProfile.
            case 401:
            case 420:
                setDelegate(new LowRateProfile());
                return;
            case 410:
                setDelegate(new WappLsProfile());
                return;
            case 411:
                setDelegate(new WappLscProfile());
                return;
            case 412:
                setDelegate(new WappLseProfile());
                return;
            case 413:
                setDelegate(new WappLseaProfile());
                return;
            case 414:
                setDelegate(new WappLsepProfile());
                return;
            case 430:
                setDelegate(new WappNsProfile());
                return;
            case 440:
                setDelegate(new WappPsProfile());
                return;
            case 441:
                setDelegate(new WappPsbProfile());
                return;
            case 450:
                setDelegate(new WappRsProfile());
                return;
            case 451:
                setDelegate(new WappRcsProfile());
                return;
            case  452:
                setDelegate(new WappRjsProfile());
                return;
            case  453:
                setDelegate(new WappRasProfile());
                return;
            case 501:
                setDelegate(new BasicProfile());
                return;
            case 511:
                setDelegate(new WappEsrProfile());
                return;
            case 512:
                setDelegate(new WappQsrProfile());
                return;
            case 513:
                setDelegate(new WappQsProfile());
                return;
            case 521:
                setDelegate(new BasicProfileVariant());
                return;
            case 522:
                setDelegate(new WappJspProfile());
                return;
            case 523:
                setDelegate(new WappJsrProfile());
                return;
            case 531:
                setDelegate(new HighRateProfile());
                return;
            case 541:
            case 543:
                setDelegate(new DcXProfile());
                return;
            case 542:
            case 544:
                setDelegate(new DcXrProfile());
                return;
            case 545:
                setDelegate(new DpD2Profile());
                return;
            case 546:
                setDelegate(new DpD2rProfile());
                return;
            case 547:
                setDelegate(new DpD2aProfile());
                return;
            case 551:
            case 552:
                setDelegate(new WappMsProfile());
                return;
            case 571:
                setDelegate(new LcRcmProfile());
                return;
            case 572:
                setDelegate(new LcRdmProfile());
                return;
            case 573:
                setDelegate(new AudioProfileVariant());
                return;
            case 574:
                setDelegate(new VideoProfileVariant());
                return;
            case 575:
                setDelegate(new FrameRateProfile());
                return;
            // The LC-RAS, RCS, RDS and RES codes, 560 to 563, all share LcRasProfile.
            case 563:
            case 562:
            case 561:
            case 560:
                setDelegate(new LcRasProfile());
                return;
            case 601:
                setDelegate(new RvdpJsProfile());
                return;
            case 602:
                setDelegate(new Mp4ProfileVariant());
                return;
            case 603:
                setDelegate(new ExtendedMp4Profile());
                return;
            case 604:
                setDelegate(new ExtendedMp4ProfileVariant());
                return;
            case 610:
                setDelegate(new RvdpRasProfile());
                return;
            case 611:
            case 622:
                setDelegate(new RvdpRaProfile());
                return;
            case 612:
                setDelegate(new RvdpRasrProfile());
                return;
            case 613:
                setDelegate(new RvdpRasuProfile());
                return;
            case 620:
                setDelegate(new RvdpRcsProfile());
                return;
            case 621:
                setDelegate(new DpD1Profile());
                return;
            case 623:
                setDelegate(new RvdpRcsrProfile());
                return;
            case 624:
                setDelegate(new RvdpRcscProfile());
                return;
            case 630:
                setDelegate(new RvdpHsrProfile());
                return;
            case 650:
                setDelegate(new RvdpOcsroProfile());
                return;
            case 703:
                setDelegate(new SappIsProfile());
                return;
            case 801:
                setDelegate(new SmhT1rProfile());
                return;
            // Code 0, and any code without a case, leaves the delegate unchanged.
            default:
        }
    }
    /**
     * Linear search of the codec list for the given byte; with Mp4Profile's {2, 4, 5}, 4 gives 1
     * and 3 gives -1.
     */
    public int indexOfByte(byte i) {
        int i2 = 0;
        // The length comes from one call and the contents from another; they agree only while the
        // profile returns the same list on each call.
        int length = getCodecBytes().length;
        byte[] supportedAudioFormats = getCodecBytes();
        while (i2 < length) {
            if (i == supportedAudioFormats[i2]) {
                return i2;
            }
            i2++;
        }
        return -1;
    }

    /**
     * Reverse of indexOfByte: on {2, 4, 5}, byteAt(2) gives 5, while a negative index or one at or
     * past the length gives -1.
     */
    public int byteAt(int index) {
        byte[] audioFormats;
        if (index >= 0) {
            audioFormats = getCodecBytes();
            if (index < audioFormats.length) {
                // The byte is widened to int with its sign kept.
                return audioFormats[index];
            }
        }
        return -1;
    }

    @Override
    public boolean isMultiChannel() {
        return delegate.isMultiChannel();
    }
    @Override
    public boolean isStorageless() {
        return delegate.isStorageless();
    }

    @Override
    public int[] getResolutionSteps() {
        return delegate.getResolutionSteps();
    }

    @Override
    public boolean isPtzSupported() {
        return delegate.isPtzSupported();
    }

    @Override
    public boolean isTimelapseSupported() {
        return delegate.isTimelapseSupported();
    }

    // The screens ask under these names; each answers through the member above that the live
    // views (ActivityLiveViewQuad) read for the same control, or else the unused member whose
    // models fit.

    /**
     * Heartbeat models sleep between keep-alives: the list shows their thumbnail and no picture is
     * taken from the live stream.
     */
    public boolean useThumbnail() { return isHeartbeat(); }
    /**
     * Follows useThumbnail and so isHeartbeat; OvProfile sets that flag, so OV788 and RVDP-OAS
     * models give true.
     */
    public boolean isStreamDisabled() { return useThumbnail(); }

    /**
     * Arm and disarm: ActivityLiveViewQuad asks for the arm state on this flag.
     */
    public boolean isFeatureEnabled() { return isCloudSupported(); }
    /**
     * Answers from the profile's isFeatureSupported, not from the cloud flag used just above.
     */
    public boolean isFeatureRestricted() { return isFeatureSupported(); }

    /**
     * Each caller also accepts a running (OV/SC) camera: advanced settings, the default password
     * prompt and the online list.
     */
    public boolean supportsAdvanceSettings() { return isPtzSupported(); }
    /**
     * Chains through supportsAdvanceSettings to isPtzSupported, which BaseProfile2, OvProfile and
     * WappRsProfile set.
     */
    public boolean mustChangePassword() { return supportsAdvanceSettings(); }

    /**
     * E-mail alerts on events.
     */
    public boolean isNotAuth() { return isEventSupported(); }

    /**
     * Codes 1 to 3 are the 4:3 models (DWS, DWH5, WAPP); 0 is an unknown model.
     */
    public int getAspectType() { return getModelCode(); }

    /**
     * A swipe on the video pans and tilts, which only PTZ models do.
     */
    public boolean isSwipeEnabled() { return isMultiChannel(); }
    /**
     * Chains through isSwipeEnabled to isMultiChannel, which WappRjsProfile sets.
     */
    public boolean isReady() { return isSwipeEnabled(); }

    /**
     * Both names return the profile's extension, ".mp4" for the MP4 and OV profiles.
     */
    public String getVideoExtension() { return getFileExtension(); }
    public String getVideoFileExtension() { return getFileExtension(); }
    /**
     * Returns the profile's channel list as it comes; BaseProfile2, Mp4Profile and OvProfile each
     * give {0}.
     */
    public byte[] getChannels() { return getChannelCodes(); }
    public String getName() { return getModelName(); }

    /**
     * Event recordings on the camera can be downloaded.
     */
    public boolean isDownloadSupported() { return isRecordingSupported(); }

    /**
     * Encrypted recordings play only in the app's own player.
     */
    public boolean isBdPlaybackUnsupported() { return isEncrypted(); }

    /**
     * A fish-eye picture keeps its time stamp in the middle.
     */
    public boolean isTimeStampCentered() { return isHdSupported(); }

    /**
     * RF sensor type codes the camera pairs (16 door, 17 PIR, 22 remote, 55 smoke ...).
     */
    public int[] getSupportedSensorTypes() { return getFpsSteps(); }

    /**
     * Stored PTZ points, one per sensor, and panning to them.
     */
    public boolean supportPtzPoint() { return isZoomSupported(); }
    /**
     * Same answer as supportPtzPoint, so it follows isZoomSupported.
     */
    public boolean supportsPan() { return supportPtzPoint(); }
    /**
     * Uses the combined hasExtendedSupport, so frame code 3 turns it on even when the profile's
     * own flag is false.
     */
    public boolean supportPtzControl() { return hasExtendedSupport(); }

    /**
     * The instant (siren) alarm of the floodlight models (LC, WAPP-R).
     */
    public boolean supportAlarm() { return isMotionDetectSupported(); }

    /**
     * The floodlight models' light kinds besides the plain and two-way light: LC-REM/RFM trade the
     * two-way light for a dimmable one, LC-RAS and LC-W2 have the mode and dimmer light.
     */
    public boolean supportLighting() { return isStereoAudio(); }
    /**
     * Follows isTalkback, which LcRasProfile sets.
     */
    public boolean supportWkLight() { return isTalkback(); }

    /**
     * A second stream that a slow link can drop to.
     */
    public boolean supportAutoRegulation() { return isDualStream(); }

    /**
     * Handset mode for the doorbells' conversation (Mp4Profile2 line).
     */
    public boolean supportHandUp() { return isRotationSupported(); }
    /**
     * Follows isScheduleSupported, which BaseProfile2 and Mp4Profile set.
     */
    public boolean supportNotificationSwitch() { return isScheduleSupported(); }
}
