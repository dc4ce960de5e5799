// Stand-in for the host application's ContainerImageStore: a container whose image the host can show.
package io.miraria.app.ext;

public interface ContainerImageStore extends DataStore {

    String getImageName();
}
