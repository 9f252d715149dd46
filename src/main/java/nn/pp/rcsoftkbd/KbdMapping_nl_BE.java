package nn.pp.rcsoftkbd;

/** Dutch as used in Belgium, on the Belgian keyboard */
public class KbdMapping_nl_BE extends KbdMapping_fr_BE {
}
