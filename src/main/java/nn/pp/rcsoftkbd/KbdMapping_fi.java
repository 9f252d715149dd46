package nn.pp.rcsoftkbd;

/** the Finnish keyboard, which prints the same key caps as the Swedish one */
public class KbdMapping_fi extends KbdMapping_sv {
}
