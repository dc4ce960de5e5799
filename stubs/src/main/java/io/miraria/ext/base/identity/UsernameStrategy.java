// Stand-in for the host application's UsernameStrategy: where a login's user name comes from (JSON "type").
package io.miraria.ext.base.identity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(UsernameStrategy.Fixed.class), @JsonSubTypes.Type(UsernameStrategy.None.class)})
public interface UsernameStrategy {

    @JsonIgnore
    boolean hasUser();

    String retrieveUsername();

    /** The name when it is written in the store. */
    @JsonIgnore
    Optional<String> getFixedUsername();

    @JsonTypeName("fixed")
    @Getter
    @EqualsAndHashCode
    final class Fixed implements UsernameStrategy {

        private final String username;

        @JsonCreator
        public Fixed(@JsonProperty("username") String username) {
            this.username = username;
        }

        @Override
        public boolean hasUser() {
            return true;
        }

        @Override
        public String retrieveUsername() {
            return username;
        }

        @Override
        public Optional<String> getFixedUsername() {
            return Optional.ofNullable(username);
        }
    }

    @JsonTypeName("none")
    @EqualsAndHashCode
    final class None implements UsernameStrategy {

        @Override
        public boolean hasUser() {
            return false;
        }

        @Override
        public String retrieveUsername() {
            return null;
        }

        @Override
        public Optional<String> getFixedUsername() {
            return Optional.empty();
        }
    }
}
