/*
 * Hands a request for the country code list straight to ServerRepository.INSTANCE, which reports
 * the list through the given listener.
 */
package com.ixmevo.eyesup.repository;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.data.CountryCode;

public class CountryCodeFacade {
    public void fetchCountryCodes(Callbacks.ListChangeListener<CountryCode> callback) {
        ServerRepository.INSTANCE.fetchCountryCodes(callback);
    }
}
