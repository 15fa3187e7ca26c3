/*
 * Resolves host names for OkHttp through dnsjava instead of the platform resolver. On the first
 * lookup it replaces dnsjava's default resolver with one that combines the previous default and
 * four public servers, and later lookups go through it. Each lookup returns one address or throws
 * UnknownHostException.
 */
package com.ixmevo.eyesup.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;

import org.xbill.DNS.Address;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

public class CustomDnsResolver implements Dns {
    /**
     * Set once and never cleared, so an instance builds the resolver chain at most once.
     */
    private boolean configured;

    /**
     * Adds the public Google and Cloudflare DNS servers after the default resolver, so that
     * lookups can be answered by the other servers if one of them fails.
     */
    private void configureResolvers() {
        if (configured) {
            return;

        }
        // Set before the try, so setup is not tried again on later lookups if it fails.
        configured = true;
        try {
            final Resolver defaultResolver = Lookup.getDefaultResolver();
            final SimpleResolver googleResolver1 = new SimpleResolver("8.8.8.8");
            final SimpleResolver googleResolver2 = new SimpleResolver("8.8.4.4");
            final SimpleResolver cloudFlareResolver1 = new SimpleResolver("1.1.1.1");
            final SimpleResolver cloudFlareResolver2 = new SimpleResolver("1.0.0.1");
            final ExtendedResolver persistentSimpleResolver = new ExtendedResolver(
                    new Resolver[]{
                            defaultResolver,
                            googleResolver1,
                            googleResolver2,
                            cloudFlareResolver1,
                            cloudFlareResolver2
                    });
            // This changes the default for every dnsjava Lookup in the process, not only for this
            // class.
            Lookup.setDefaultResolver(persistentSimpleResolver);

        } catch (UnknownHostException e) {
        }
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Set up the resolvers once before the first lookup
        configureResolvers();
        try {
            // Address.getByName yields one address, so callers never get more than one, even for a
            // host with several records.
            return Collections.singletonList(Address.getByName(hostname));
        } catch (UnknownHostException e) {
            throw e;
        }
    }
}
