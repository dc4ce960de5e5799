// Stand-in for the host application's ContainerImageStore: a container connection that names the image it runs.
package io.miraria.app.ext;

public interface ContainerImageStore extends DataStore {

    String getImageName();
}
