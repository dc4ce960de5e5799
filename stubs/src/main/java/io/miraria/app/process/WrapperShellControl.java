// Stand-in for the host application's WrapperShellControl: a shell control that runs on top of another (parent) shell control.
package io.miraria.app.process;

public interface WrapperShellControl extends ShellControl {

    ShellControl getParent();
}
