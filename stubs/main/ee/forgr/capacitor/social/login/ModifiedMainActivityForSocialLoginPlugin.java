// Stand-in for the social sign-in Capacitor plugin's marker interface (a sign-in service's client,
// not rebuilt here). MainActivity implements it to tell that plugin it has been adapted for it.
package ee.forgr.capacitor.social.login;

public interface ModifiedMainActivityForSocialLoginPlugin {
    void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin();
}
