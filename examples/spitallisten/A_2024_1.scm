; Beispiel: Spitalliste Akutsomatik 2024, je Spital (burnr LA ...)
(("12345" "BP" "HER1" "HER1.1" "KAR1:0101:3006")
 ("23456" "BP"))
