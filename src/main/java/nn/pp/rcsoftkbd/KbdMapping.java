package nn.pp.rcsoftkbd;

/**
 * The soft keyboard's key labels; the base mapping has the US labels.
 */
public class KbdMapping {
}
