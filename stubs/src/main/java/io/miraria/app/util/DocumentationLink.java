// Stand-in for the host application's DocumentationLink: names of help pages an error or setting points to (no network).
package io.miraria.app.util;

public enum DocumentationLink {
    LOCAL_SHELL_ERROR("troubleshoot/local-shell"),
    LOCAL_SHELL_OCCASIONAL("troubleshoot/local-shell#occasional"),
    TTY("troubleshoot/tty"),
    SSH("guide/ssh"),
    DOCKER("guide/docker"),
    SSH_BROKEN_PIPE("troubleshoot/ssh#broken-pipe"),
    SSH_CONFIG("guide/ssh-config"),
    SSH_CONNECTION_CLOSED("troubleshoot/ssh#connection-closed"),
    SSH_CONNECTION_TIMEOUT("troubleshoot/ssh#connection-timeout"),
    SSH_CUSTOM("guide/ssh-config#custom"),
    SSH_CUSTOM_ORDER("guide/ssh-config#order"),
    SSH_GATEWAYS("guide/ssh#gateways"),
    SSH_HOST_KEYS("troubleshoot/ssh#host-keys"),
    SSH_IPV6("troubleshoot/ssh#ipv6"),
    SSH_JUMP_SERVERS("guide/ssh#jump-servers"),
    SSH_KEX("troubleshoot/ssh#key-exchange"),
    SSH_KEYGEN("guide/ssh#key-generation"),
    SSH_KEY_PERMISSIONS("troubleshoot/ssh#key-permissions"),
    SSH_LIMITED("guide/ssh#limited-systems"),
    SSH_MACS("troubleshoot/ssh#macs"),
    SSH_NO_ROUTE("troubleshoot/ssh#no-route"),
    SSH_OPTIONS("guide/ssh#options"),
    SSH_SHELL_TIMEOUT("troubleshoot/ssh#shell-timeout"),
    SSH_X11("guide/ssh#x11-forwarding"),
    TUNNELS("guide/ssh-tunnels"),
    TUNNELS_LOCAL("guide/ssh-tunnels#local"),
    TUNNELS_REMOTE("guide/ssh-tunnels#remote"),
    TUNNELS_DYNAMIC("guide/ssh-tunnels#dynamic"),
    VNC("guide/vnc"),
    PROXMOX("guide/proxmox"),
    REAL_VNC("guide/vnc#realvnc"),
    RDP("guide/rdp"),
    RDP_ADDITIONAL_OPTIONS("guide/rdp#additional-options"),
    RDP_ALLOW_LIST("guide/rdp#remoteapp-allow-list"),
    RDP_TUNNEL_HOST("guide/rdp#tunnel-host"),
    KVM("guide/kvm"),
    KVM_VNC("guide/kvm#vnc"),
    VMWARE("guide/vmware"),
    HYPERV("guide/hyperv"),
    SHELL_ENVIRONMENTS("guide/shell-environments"),
    SHELL_ENVIRONMENTS_USER("guide/shell-environments#user"),
    SHELL_ENVIRONMENTS_SCRIPTS("guide/shell-environments#scripts"),
    PSSESSION("guide/pssession"),
    KUBERNETES("guide/kubernetes"),
    APPLE_CONTAINERS("guide/apple-containers"),
    SERIAL("guide/serial"),
    SERIAL_PORTS("guide/serial#ports"),
    SERIAL_IMPLEMENTATION("guide/serial#implementations"),
    NETWORK_SWITCH("guide/network-switch"),
    AWS("guide/aws"),
    AWS_S3("guide/aws#s3"),
    AWS_SYNC("guide/aws#sync"),
    HCLOUD("guide/hetzner-cloud"),
    TAILSCALE("guide/tailscale"),
    NETBIRD("guide/netbird"),
    NETBIRD_DAEMON("guide/netbird#daemon"),
    WEBTOP_TUN("guide/webtop#tun"),
    WEBTOP_TAILSCALE("guide/webtop#tailscale"),
    TELEPORT("guide/teleport");

    private final String page;

    DocumentationLink(String page) {
        this.page = page;
    }

    public String getLink() {
        return "docs/" + page;
    }

    /** Opens the page in the desktop's browser, if there is one. */
    public void open() {
        Hyperlinks.open(getLink());
    }
}
