package oracle.analysis.oav;

/** An analytic view extension setting: a name and its value, written as a classification is. */
public class OavApexAvExtension extends OavApexClassification {
}
