/*
 * Lists the states an update download and install can be in; a failure carries its message.
 */
package kr.co.velveza.broadcast.update

sealed class UpdateInstallState {
    data object Downloading : UpdateInstallState()
    data object NeedPermission : UpdateInstallState()
    data object Ready : UpdateInstallState()
    data object InstallerOpened : UpdateInstallState()
    data class Failed(val message: String) : UpdateInstallState()
}
