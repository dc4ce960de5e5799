// Stand-in for the host application's FixedServiceStore: a service port that a parent entry offers by itself (not added by the user).
package io.miraria.ext.base.service;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.storage.DataStoreEntryRef;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder
@Jacksonized
@EqualsAndHashCode(callSuper = true)
@JsonTypeName("fixedService")
public class FixedServiceStore extends AbstractServiceStore {

    /** The entry it is shown below. */
    private final DataStoreEntryRef<?> displayParent;
}
