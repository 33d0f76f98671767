// Stand-in for the NKN mobile SDK's ClientConfig (see MultiClient.kt); the relay needs no settings.
package nkn

class ClientConfig
