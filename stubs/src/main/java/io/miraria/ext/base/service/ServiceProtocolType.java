// Stand-in for the host application's ServiceProtocolType: what a forwarded service port speaks (here only HTTPS is named).
package io.miraria.ext.base.service;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(ServiceProtocolType.Https.class)})
public interface ServiceProtocolType {

    /** The URL scheme a browser opens the service with. */
    String getScheme();

    @Value
    @Builder
    @Jacksonized
    @JsonTypeName("https")
    class Https implements ServiceProtocolType {

        @Override
        public String getScheme() {
            return "https";
        }
    }
}
