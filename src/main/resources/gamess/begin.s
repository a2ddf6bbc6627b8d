main:
main.toLogo
main.setLogoBgColor 32 40 56
main.addGJLogo
main.addImageLogo 1001 1500 "/logo"
main.addSpriteLogo 1001 "/logo2" "/logo2"
main.addMusicLogo 1002
main.toMenu "/gamess/menu.s"
menu.initState 1
end
