package nn.pp.rc;

/**
 * The device's video settings, as reported in VideoSettingsEventS2C.
 */
public class VideoSettings {
}
