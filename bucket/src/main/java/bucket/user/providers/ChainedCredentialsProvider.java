package bucket.user.providers;

import com.opensymphony.user.provider.CredentialsProvider;

/**
 * A credentials provider over a chain of delegate credentials providers. Each call goes to the
 * delegate that handles the name.
 */
public class ChainedCredentialsProvider extends ChainedUserProvider implements CredentialsProvider
{
    public boolean authenticate(String name, String password)
    {
        CredentialsProvider provider = (CredentialsProvider) getProvider(name);
        return provider != null && provider.authenticate(name, password);
    }

    public boolean changePassword(String name, String password)
    {
        CredentialsProvider provider = (CredentialsProvider) getProvider(name);
        return provider != null && provider.changePassword(name, password);
    }
}
