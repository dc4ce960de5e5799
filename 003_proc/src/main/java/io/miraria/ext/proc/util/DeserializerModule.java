/*
 * Jackson module with two custom deserializers, one for SSH config host entries and one for
 * in-place secret strategies. It also adds a modifier that wraps the bean deserializers of a fixed
 * set of type ids in IdentityMigrationDeserializer. setupModule registers everything on the module
 * before calling the parent, which then installs them into the mapper's context.
 */
package io.miraria.ext.proc.util;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.storage.DataStorageSecret;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.identity.IdentityMigrationDeserializer;
import io.miraria.ext.proc.ssh.SshConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class DeserializerModule extends SimpleModule {

    @Override
    public void setupModule(SetupContext context) {
        this.addDeserializer(SshConfig.HostEntry.class, new SshConfigDeserializer());
        this.addDeserializer(SecretInPlaceStrategy.class, new SecretStrategyDeserializer());

        var mod = new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyDeserializer(
                    DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
                // The type id comes from the class's own @JsonTypeName. Failing that, a nested
                // class with any public "build" method is treated as a builder and takes the
                // enclosing class's annotation. For example, a nested builder class inside a class
                // annotated @JsonTypeName("ssh") resolves to "ssh".
                var clazz = beanDesc.getBeanClass();
                String typeId = null;

                // Resolve type id
                {
                    if (clazz.getAnnotation(JsonTypeName.class) != null) {
                        typeId = clazz.getAnnotation(JsonTypeName.class).value();
                    }

                    if (typeId == null && clazz.getEnclosingClass() != null) {
                        var looksLikeBuilder = Arrays.stream(clazz.getMethods())
                                .anyMatch(method -> method.getName().equals("build"));
                        if (looksLikeBuilder) {
                            if (clazz.getEnclosingClass().getAnnotation(JsonTypeName.class) != null) {
                                typeId = clazz.getEnclosingClass()
                                        .getAnnotation(JsonTypeName.class)
                                        .value();
                            }
                        }
                    }
                }

                // Classes with no resolvable type id keep their deserializer unchanged.
                if (typeId == null) {
                    return deserializer;
                }

                var migrationTypes = List.of(
                        "sshConfigHost",
                        "sshConfigString",
                        "ssh",
                        "proxmoxVm",
                        "virshDomain",
                        "hyperVVm",
                        "vmwareMachine",
                        "vnc",
                        "vncDirect",
                        "rdpSimple",
                        "rdpFile");
                // Only these exact ids are wrapped for migration. Every other annotated type keeps
                // the deserializer Jackson built for it.
                if (migrationTypes.contains(typeId)) {
                    return new IdentityMigrationDeserializer(deserializer);
                }

                return deserializer;
            }
        };
        this.setDeserializerModifier(mod);
        super.setupModule(context);
    }

    public static final class SecretStrategyDeserializer extends JsonDeserializer<SecretInPlaceStrategy> {

        @Override
        public SecretInPlaceStrategy deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // required throws when the "value" field is absent, so a strategy without it fails to
            // deserialize instead of returning null.
            var node = JacksonMapper.getDefault().<JsonNode>readTree(p);
            var value = node.required("value");

            // A "value" with a "secret" field is a stored secret. It is accepted only when its
            // encrypted token is vault-scoped or user-scoped; otherwise, or when it cannot be
            // read, the strategy is null. Any other "value" is read directly as an
            // InPlaceSecretValue.
            if (value.get("secret") != null) {
                var token = DataStorageSecret.deserialize(value);
                if (token == null) {
                    return null;
                }

                if (!(token.getEncryptedToken().isVault() || token.getEncryptedToken().isUser())) {
                    return null;
                }

                return new SecretInPlaceStrategy(token.getInternalSecret());
            } else {
                var inPlace =
                        JacksonMapper.getDefault().treeToValue(value, InPlaceSecretValue.class);
                return new SecretInPlaceStrategy(inPlace);
            }
        }
    }

    public static final class SshConfigDeserializer extends JsonDeserializer<SshConfig.HostEntry> {

        @Override
        public SshConfig.HostEntry deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Input that is not an object, or has no "config" field, gives null rather than an
            // error. A missing "name" field still throws through required.
            var node = JacksonMapper.getDefault().<TreeNode>readTree(p);
            if (!node.isObject()) {
                return null;
            }

            var actualConfig = node.get("config");
            if (actualConfig == null) {
                return null;
            }

            var name = ((ObjectNode) node).required("name").asText();

            // Accepts both a map and a list of key-value pairs
            if (actualConfig.isObject()) {
                var t = JacksonMapper.getDefault()
                        .getTypeFactory()
                        .constructMapType(LinkedHashMap.class, String.class, String.class);
                LinkedHashMap<String, String> v = JacksonMapper.getDefault().treeToValue(actualConfig, t);
                if (v == null) {
                    return null;
                }

                var l = v.entrySet().stream()
                        .map(s -> new KeyValue(s.getKey(), s.getValue()))
                        .toList();

                return new SshConfig.HostEntry(name, l);
            } else {
                // The non-object form, such as an array of key-value objects, is read directly as
                // a KeyValue list, which keeps duplicate keys and their order.
                var t = JacksonMapper.getDefault()
                        .getTypeFactory()
                        .constructCollectionType(ArrayList.class, KeyValue.class);
                List<KeyValue> v = JacksonMapper.getDefault().treeToValue(actualConfig, t);
                if (v == null) {
                    return null;
                }

                return new SshConfig.HostEntry(name, v);
            }
        }
    }
}
