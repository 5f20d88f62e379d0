; Beispiel: Definition Akutsomatik 2024, Regeln (lg CODE Bedingung ...) in ihrer Reihenfolge
(def-version A_2024)
(base-version A_2023)
(lg KAR1 quer (proc "37.2"))
(lg HER1.1 (diag "I21" "I22") (proc "36") mfzs mfzo)
(lg HER1 (diag "I2"))
(lg GEF1 (proc "39") mfzo)
(lg BP)
