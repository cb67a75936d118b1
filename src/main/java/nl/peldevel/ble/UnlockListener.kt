package nl.peldevel.ble

interface UnlockListener {
    fun onUnlockSuccess()
    fun onUnlockFailure()
}
